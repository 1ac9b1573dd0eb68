/*
 * Callback contract that receives one Result when it becomes available.
 */
package app.core;

import com.google.android.gms.common.api.Result;

public interface ResultListener {
    void onResult(Result result);
}
