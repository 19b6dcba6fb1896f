// Stand-in for the Athena analytics SDK's custom event (not served by any registry): it logs the
// event and its values instead of reporting them.
package com.transsion.athenacust;

import android.os.Bundle;
import android.util.Log;

public class AthenaCust {
    private final String event;
    private final int tid;
    private final StringBuilder values = new StringBuilder();

    public AthenaCust(String event, int tid) {
        this.event = event;
        this.tid = tid;
    }

    public AthenaCust trackCommon(Bundle common, Bundle extra) {
        for (Bundle bundle : new Bundle[]{common, extra}) {
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    values.append(' ').append(key).append('=').append(bundle.get(key));
                }
            }
        }
        return this;
    }

    public void submit() {
        Log.d("Athena", tid + " " + event + values);
    }
}
