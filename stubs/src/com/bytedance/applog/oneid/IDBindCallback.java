// Stand-in for outside code: the id-binding request's callback type, with the members bindOneId calls.
package com.bytedance.applog.oneid;

import org.json.JSONObject;

public interface IDBindCallback {
    void onSuccess(JSONObject result);

    void onFail(String error);
}
