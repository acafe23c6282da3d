/*
 * Shared constants for any class that implements or references the interface: integer event codes,
 * short state-info tags and in-app product type names.
 */
package com.elvania.geoattendance.pojo;

 public interface IAppStates {

    /**
     * Both -1 markers share one value, so code comparing against -1 cannot tell them apart.
     */
    public static final int EVENT_NEXTSTATE_UNRESOLOVED =-1;
    public static final int EVENT_STATE_UNINTIALIZED =-1;


    public static final int EVENT_SELECT =11;
    public static final int EVENT_BREAKDOWN =9;
    public static final int EVENT_TRAFFIC_JAM =10;


    public static final String STATEINFO_Carrier ="CAR"; //carrierselection state info
    public static final String STATEINFO_Subscriber ="SUB"; //SubscriberSelection state info
    public static final String STATEINFO_Configure ="CON"; //Configuration state info
    public static final String STATEINFO_Default ="DEF";

    public static final String INAPP_PRODUCT_TYPE_STAFF ="STAFF_TRACKER";
    public static final String INAPP_PRODUCT_TYPE_FAMILY ="FAMILY_TRACKER";

    /**
     * Pickup codes run 1 to 3 and drop codes 11 to 15. Value 11 is also EVENT_SELECT, and 12 is
     * shared by EVENT_TRIP_INPROGRESS and EVENT_DROP_ONBOARD_INPROGRESS, so those pairs cannot be
     * separate case labels in one switch.
     */
    public static final int EVENT_PICKUP_START = 1;
    public static final int EVENT_PICKUP_IN_PROCESS = 2;
    public static final int EVENT_PICKUP_END = 3;
    public static final int EVENT_DROP_ONBOARD_START =11;
    public static final int EVENT_TRIP_INPROGRESS =12;
    public static final int EVENT_DROP_START =13;
    public static final int EVENT_DROP_IN_PROCESS =14;
    public static final int EVENT_DROP_END =15;
    public static final int EVENT_DROP_ONBOARD_INPROGRESS =12;
}
