package eu.sollatix.sdk.data;

import android.net.Uri;

import com.tjeannin.provigen.ProviGenBaseContract;
import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.ContentUri;

/**
 * Beacon region UUIDs of the app, as the server's configuration gives them.
 */
public class RegionContract implements ProviGenBaseContract {
    @Column(Column.Type.TEXT)
    public static final String UUID = "uuid";

    @ContentUri
    public static Uri CONTENT_URI = Uri.parse(LimeProvider.CONTENT_URI + "/regions");
}
