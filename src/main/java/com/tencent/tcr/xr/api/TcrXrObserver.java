/*
 * Callback through which the XR SDK reports session states, VR info requests and frames, with
 * optional payloads.
 */
package com.tencent.tcr.xr.api;

public interface TcrXrObserver {
    enum Event {
        STATE_INIT_FAILURE, STATE_INITED, STATE_CONNECTED, STATE_RECONNECTING, STATE_CLOSED,
        REQUEST_VR_INFO, ON_FRAME,
    }
    /*
    * @param event Event，状态事件
    * @param obj Obj，Event关联的对象
    * */
    void onEvent(Event event, Object obj);
}
