package cn.nubia.trafficcontrol.interfaces;

/**
 * Replacement of the vendor traffic-control SDK's white-sheet callback (outside code): tells
 * whether the app may use network traffic.
 */
public interface WhiteSheetCallback {
    void onResult(boolean allow, String message);
}
