// Stand-in for outside code: the callback type of the id-binding request, with the two members
// that bindOneId calls.
package com.bytedance.applog.oneid;

import org.json.JSONObject;

public interface IDBindCallback {
    void onSuccess(JSONObject result);

    void onFail(String error);
}
