/*
 * Exposes the account state to other apps through a ContentProvider whose authority is the host
 * package name plus ".PalmAccProvider". Queries on the status, token and profile paths return
 * one-row cursors filled from the XNManager singleton. Inserts on the linked path save link data
 * to LinkStore, and inserts on the token path hand new tokens to XNManager. onCreate must fill the
 * shared UriMatcher before any request can match.
 */
package com.transsion.palmsdk.account;

import palm.id.auth.store.LinkStore;
import palm.id.auth.util.PalmIdHelper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PalmAccProvider extends ContentProvider {

    /**
     * Static and empty until onCreate adds the four paths; before that every URI matches nothing.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final String FUNC_STATUS = "status";
    private static final String FUNC_TOKEN = "token";
    private static final String FUNC_PROFILE = "profile";
    private static final String FUNC_LINKED = "linked"; // 设置link

    private static final int CODE_STATUS = 1;
    private static final int CODE_TOKEN = 2;
    private static final int CODE_PROFILE = 3;
    private static final int CODE_LINKED = 4;
    /**
     * Null until onCreate runs.
     */
    public static String authority;

    @Override
    public boolean onCreate() {
        // For example, a package "a.b" gives the authority "a.b.PalmAccProvider".
        authority = getAuthority(getContext());

        uriMatcher.addURI(authority, FUNC_STATUS, CODE_STATUS);
        uriMatcher.addURI(authority, FUNC_TOKEN, CODE_TOKEN);
        uriMatcher.addURI(authority, FUNC_PROFILE, CODE_PROFILE);
        uriMatcher.addURI(authority, FUNC_LINKED, CODE_LINKED);
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection
            , @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Context context = getContext();
        PalmIdHelper.logger.d("query uri = " + uri);
        // Each matched case returns a single-row cursor whose one column is named after the path.
        switch (uriMatcher.match(uri)) {
            case CODE_STATUS:
                boolean logged = XNManager.getInstance().isLogged(context);
                MatrixCursor statusCursor = new MatrixCursor(new String[]{FUNC_STATUS}, 1);
                // Login state is encoded as the integer 1 or 0.
                statusCursor.addRow(new Object[]{logged ? 1 : 0});
                return statusCursor;
            case CODE_TOKEN:
                String token = XNManager.getInstance().getToken();
                MatrixCursor tokenCursor = new MatrixCursor(new String[]{FUNC_TOKEN}, 1);
                // The token can be null when no AccountProvider is set, and the row then holds
                // null.
                tokenCursor.addRow(new Object[]{token});
                return tokenCursor;
            case CODE_PROFILE:
                String profile = XNManager.getInstance().getAccountInfo(context);
                MatrixCursor profileCursor = new MatrixCursor(new String[]{FUNC_PROFILE}, 1);
                profileCursor.addRow(new Object[]{profile});
                return profileCursor;
            // The linked path and unknown URIs are not queryable and return null.
            default:
                return null;
        }
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME types are reported for any URI.
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // insert returns null on every path, so callers cannot tell success from a skipped write.
        if (values == null) {
            return null;
        }
        try {
            switch (uriMatcher.match(uri)) {
                case CODE_LINKED:
                    String linkedPkg = values.getAsString("linkedPkg");
                    String linkedId = values.getAsString("linkedId");
                    String linkedBd = values.getAsString("linkedBd");
                    // Package and id must both be non-empty, or nothing is saved.
                    if (!TextUtils.isEmpty(linkedPkg) && !TextUtils.isEmpty(linkedId)) {
                        LinkStore.getInstance(getContext()).storage.saveString("linked_pkg", linkedPkg);
                        LinkStore.getInstance(getContext()).storage.saveString("linked_id", linkedId);
                        // Only null is skipped here, so an empty string is still saved as
                        // linked_bd.
                        if (linkedBd != null) {
                            LinkStore.getInstance(getContext()).storage.saveString("linked_bd", linkedBd);
                        }
                        PalmIdHelper.logger.d("setLinked success");
                    }
                    break;
                case CODE_TOKEN:
                    String aToken = values.getAsString("aToken");
                    String rToken = values.getAsString("rToken");
                    // Both tokens must be non-empty, otherwise the request is silently ignored.
                    if (!TextUtils.isEmpty(aToken) && !TextUtils.isEmpty(rToken)) {
                        XNManager.getInstance().setToken(getContext(), aToken, rToken);
                        PalmIdHelper.logger.d("setToken success");
                    }
                    break;
            }
        } catch (Exception e) {
            // Failures are logged and not passed to the caller.
            PalmIdHelper.logger.e(Log.getStackTraceString(e));
        }
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Deletion is not supported and always reports 0 rows.
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Updates are not supported and always report 0 rows.
        return 0;
    }

    /**
     * onCreate uses this to register its paths, and callers can build matching URIs from the same
     * value.
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".PalmAccProvider";
    }
}
