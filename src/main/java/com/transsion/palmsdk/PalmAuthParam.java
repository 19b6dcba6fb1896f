/*
 * Carries an app's auth settings between processes as a Parcelable. The Builder fills a private
 * instance through its setters, and build returns a parcel-made copy stamped with a fresh random
 * state, so each built object is separate from the builder. setupApp adds the caller's package
 * name and signing digest, and toMap turns the client id, redirect URI and state into query
 * values. writeToParcel and CREATOR must list the fields in the same order, since a parcel holds
 * no names.
 */
package com.transsion.palmsdk;

import palm.id.auth.util.PalmIdHelper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 授权配置数据, 由 Builder 创建; 作为 "auth_param" 传给 Palm ID 应用.
 */
public class PalmAuthParam implements Parcelable {
    private String appid;
    private String redirectUri;
    /**
     * Stays online unless the builder sets another mode.
     */
    private int serverMode = PalmID.SERVER_ONLINE;
    private String intentActivity;
    private boolean ignorePalmApp;
    private String appProcess;
    private boolean bindTransID;
    private String tudcSpName;
    private String state;
    private String pkgName;
    private String appSign;

    private PalmAuthParam() {
    }

    public String getAppid() {
        return appid;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public int getServerMode() {
        return serverMode;
    }

    public String getIntentActivity() {
        return intentActivity;
    }

    public boolean ignorePalmApp() {
        return ignorePalmApp;
    }

    public String getAppProcess() {
        return appProcess;
    }

    public boolean isBindTransID() {
        return bindTransID;
    }

    /**
     * True only for a non-null, non-empty name.
     */
    public boolean hasTudc() {
        return !TextUtils.isEmpty(tudcSpName);
    }

    public String getTudcSpName() {
        return tudcSpName;
    }

    public String getState() {
        return state;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getAppSign() {
        return appSign;
    }

    /**
     * Round-trips through a pooled parcel: write, rewind to position 0 so reading starts at the
     * first field, then read into a new object; the finally block returns the parcel to the pool
     * even if reading fails.
     */
    public PalmAuthParam copy() {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Records the calling app: its package name and the SHA-256 digest of its signing certificate.
     */
    @SuppressWarnings("deprecation")
    public void setupApp(Context context) {
        // Set before the try so the package name stays even when the signature lookup fails.
        pkgName = context.getPackageName();
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(pkgName, PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature is hashed; with none, appSign keeps its earlier value.
            if (signatures != null && signatures.length > 0) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())) {
                    // Each byte becomes two lowercase hex digits, e.g. 10 gives "0a" and -1 gives
                    // "ff", so a 32-byte SHA-256 digest yields 64 characters.
                    hex.append(String.format("%02x", b));
                }
                appSign = hex.toString();
            }
        } catch (Exception e) {
            PalmIdHelper.logger.e(Log.getStackTraceString(e));
        }
    }

    /**
     * The OAuth query of the authorize page.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        // Null values go in as they are; state is null unless the object came from build.
        map.put("client_id", appid);
        map.put("redirect_uri", redirectUri);
        map.put("state", state);
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go in as 1 or 0 ints; reordering these writes would shift every later field on
        // read.
        dest.writeString(appid);
        dest.writeString(redirectUri);
        dest.writeInt(serverMode);
        dest.writeString(intentActivity);
        dest.writeInt(ignorePalmApp ? 1 : 0);
        dest.writeString(appProcess);
        dest.writeInt(bindTransID ? 1 : 0);
        dest.writeString(tudcSpName);
        dest.writeString(state);
        dest.writeString(pkgName);
        dest.writeString(appSign);
    }

    public static final Creator<PalmAuthParam> CREATOR = new Creator<PalmAuthParam>() {
        @Override
        public PalmAuthParam createFromParcel(Parcel in) {
            PalmAuthParam param = new PalmAuthParam();
            param.appid = in.readString();
            param.redirectUri = in.readString();
            param.serverMode = in.readInt();
            param.intentActivity = in.readString();
            // Any non-zero int reads back as true.
            param.ignorePalmApp = in.readInt() != 0;
            param.appProcess = in.readString();
            param.bindTransID = in.readInt() != 0;
            param.tudcSpName = in.readString();
            param.state = in.readString();
            param.pkgName = in.readString();
            param.appSign = in.readString();
            return param;
        }

        @Override
        public PalmAuthParam[] newArray(int size) {
            return new PalmAuthParam[size];
        }
    };

    public static class Builder {
        /**
         * The one instance every setter changes; build never hands it out directly.
         */
        private final PalmAuthParam param = new PalmAuthParam();

        public Builder setAppid(String appid) {
            param.appid = appid;
            return this;
        }

        public Builder setRedirectUri(String redirectUri) {
            param.redirectUri = redirectUri;
            return this;
        }

        public Builder setServerMode(int serverMode) {
            param.serverMode = serverMode;
            return this;
        }

        public Builder setIntentActivity(String intentActivity) {
            param.intentActivity = intentActivity;
            return this;
        }

        public Builder setIgnorePalmApp(boolean ignorePalmApp) {
            param.ignorePalmApp = ignorePalmApp;
            return this;
        }

        public Builder setAppProcess(String appProcess) {
            param.appProcess = appProcess;
            return this;
        }

        public Builder setBindTransID(boolean bindTransID) {
            param.bindTransID = bindTransID;
            return this;
        }

        public Builder setTudcSpName(String tudcSpName) {
            param.tudcSpName = tudcSpName;
            return this;
        }

        public PalmAuthParam build() {
            // Copying lets the builder be reused: later setter calls don't reach objects already
            // built.
            PalmAuthParam built = param.copy();
            // Each build draws a new random UUID, so two builds from the same builder carry
            // different states.
            built.state = UUID.randomUUID().toString();
            return built;
        }
    }
}
