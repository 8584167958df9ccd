// Stand-in for the web ordering SDK's food service types.
package com.venuenext.vnwebsdk.types;

public enum ServiceType {
    DELIVERY,
    PICKUP
}
