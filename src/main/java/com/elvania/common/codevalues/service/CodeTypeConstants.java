/*
 * Holds the integer code-type identifiers shared by the code-values service and its callers as
 * public static final int constants, with no methods or state. Non-negative values (0 to 93) form
 * one group, and negative values from -10000 down to -10037 form the block headed as pub code
 * types below. Each constant is a compile-time constant, so Java copies its value into every class
 * that reads it. Changing a value therefore takes effect only after those dependent classes are
 * recompiled too.
 */
package com.elvania.common.codevalues.service;

/**
 * Values are not listed in numeric order, and the positive range has holes (7, 21, 55, 67 and 79
 * appear nowhere here). Before adding a constant, search the whole class for the value rather than
 * checking its neighbours.
 */
public class CodeTypeConstants {

    /**
     * FESS_PAID_MODE takes 88, filling the gap between PAYMENT_MODE_FESS (87) and SMS_STATUS (89)
     * further down, so 88 is not free for another constant.
     */
    public static final int FESS_PAID_MODE = 88;
	
	/**
	 * COMPANY_CODES and MATERIAL_CODES share the value 0. Any switch, map or comparison that takes
	 * only the int cannot tell the two apart: a switch case on each would not compile as a
	 * duplicate label, and a map keyed on 0 holds one entry.
	 */
	public static final int COMPANY_CODES = 0;//NOSONAR Codes to support Company entity
    public static final int MATERIAL_CODES = 0;//NOSONAR Codes to support material entity
	
	/**
	 * The small positive values start at 1 and rise mostly by one, so the value alone identifies
	 * the type within this group.
	 */
	public static final int YES_NO = 1;
	public static final int TRUE_FALSE = 2;
    public static final int ENABLE_DISABLE = 3;
    public static final int USER_TYPE = 4;
    public static final int MONTHS = 5;
    public static final int YEARS = 6;
    public static final int STATE = 8;
    public static final int PERSON_TYPE = 9;
    public static final int OBJECT_TYPE = 10;//NOSONAR
    public static final int AUDIT_TYPE = 11;//NOSONAR
    public static final int LOC_PROVIDER_PREF = 12;//NOSONAR
    public static final int POSTING_PROTOCOL_PREF = 13;
    public static final int HOURS = 14;//NOSONAR
    public static final int MINS = 15;//NOSONAR
    public static final int REPLAY_SPEED = 16;//NOSONAR
    public static final int ORGANIZATION_TYPE = 17;//NOSONAR
    public static final int DATA_TYPES = 18;//NOSONAR
    public static final int TECHNICAL_PROPERTY = 19;//NOSONAR
    public static final int OVERALL_SATISFACTION_CODES = 20;//NOSONAR
    /**
     * DIVISION is 23 but sits before USER_TYPE4FA at 22, so source order does not reflect numeric
     * order here.
     */
    public static final int DIVISION = 23;//NOSONAR
    public static final int USER_TYPE4FA = 22;//NOSONAR
    public static final int CLASSTEACHER_TYPE = 24;//NOSONAR
    public static final int SUBSCRIBER_REPORTING = 25;//NOSONAR
    public static final int HOURS_INT = 26;//NOSONAR
    public static final int MINS_INT = 27;//NOSONAR
    public static final int EVENT_TYPE = 28;//NOSONAR
    public static final int VEHICLE_AUDIT_EVENT = 29;//NOSONAR
    public static final int PERSON_EXTN_AUDIT_EVENT = 30;//NOSONAR
    public static final int CARRIER_UPDATE_FLD3 = 31;
    public static final int USER_AUDIT_SOURCE = 32; //NOSONAR
    public static final int ABSENT_TYPE = 33;//NOSONAR
    public static final int CARRIER_UPDATE_FLD5 = 34;
    public static final int ACTIVATION_PERIOD = 35; 
    public static final int ACTIVATION_OBJECT_TYPE = 36;
    public static final int TIME_INTERVAL = 37;//NOSONAR
    public static final int IMAGE_CAPTURE_EVENT = 38;
    public static final int SPEED_REPORTING_UNIT = 39;
    public static final int TICKET_TYPE = 40;
    public static final int TICKET_STATUS = 41;
    public static final int PICTURE_CAPTURING_MODE = 42;
    public static final int PAYMENT_MODE = 43;//NOSONAR
    public static final int CARRIER_UPDATE_TYPE = 44;
    public static final int DATE_TIME_FORMAT = 45;//NOSONAR
    public static final int GEOFENCE_AUDIT_TYPE = 46;
    public static final int BOOKING_STATUS = 47;//NOSONAR
    public static final int GEOFENCE_TYPE = 48;
    public static final int APP_AUDIT_TYPE = 49;//NOSONAR
    public static final int BOOKING_TIME = 50;
    public static final int BOOKING_TYPE = 51;
    public static final int GENDER = 52;
    public static final int NOTIFICATION_TYPE = 53;
    public static final int INQUIRY_STATUS = 54;
    public static final int SCHEDULE_STATUS = 56;
    public static final int CAL_TYPE = 57;
    public static final int DEVICE_AUDIT_TYPE = 58;
    public static final int SCHEDULE_AUDIT_LEVEL = 59;
    public static final int SCHEDULE_AUDIT_TYPE = 60;
    public static final int CONFIG_TYPE = 61;
    public static final int SCHEDULE_BATCH_STATUS = 62;
    public static final int SCHEDULE_TYPE = 63;
    public static final int TRIP_TYPE = 64;//NOSONAR
    public static final int CONFIG_KEY = 65; //NOSONAR
    public static final int VISIT_STATUS = 66;//NOSONAR
    /**
     * BUSINESS_TYPE (69) again precedes TYRE_TYPE (68), and GEOFENCE_POINT_TYPE (70) follows
     * ORDER_STATUS (71). Reordering these lines is harmless because only the values matter.
     */
    public static final int BUSINESS_TYPE = 69;
    public static final int TYRE_TYPE = 68;
    public static final int ORDER_STATUS = 71;
    public static final int GEOFENCE_POINT_TYPE = 70;//NOSONAR
    public static final int MATERIAL_UNIT = 72;
    public static final int MATERIAL_STATE = 73;
    public static final int MATERIAL_PACKING = 74;
    public static final int BLOOD_GROUP = 75;
    public static final int ATTENDANCE_TYPE = 76;
    public static final int SCHOOL_CAL_TYPE = 77;
    public static final int ACCESS_TYPE = 78;
    public static final int PICKUP_DROP_AUDIT = 80;
    public static final int TASK_TAG = 81;
    public static final int DBSTRUCTURE_TYPE = 82;
    public static final int PIKCUP_DROP_STAFF_TYPE = 83;
    public static final int USER_AUDIT_TYPE = 84;
    public static final int CALENDAR_YEAR = 85;
    public static final int DEMAND_TYPE = 86;
	
    public static final int PAYMENT_MODE_FESS = 87;//NOSONAR

    public static final int SMS_STATUS = 89;//NOSONAR
    public static final int SMS_MODE = 90;
    /**
     * PROXIMITY_ALGORITHM is 92 and ONBOARD_PENDING_NOTIFICATION is 91, so the tail of the
     * positive group ends at DEVICE_TYPE with 93, the highest positive value in the class.
     */
    public static final int PROXIMITY_ALGORITHM = 92;
    public static final int ONBOARD_PENDING_NOTIFICATION = 91;//NOSONAR
    public static final int DEVICE_TYPE = 93;//NOSONAR
    
	//-------- Pub code type's ------------
	//Organisation Management
	public static final int ORGANIZATION_CODES = -10001;
	/**
	 * Negative values keep this block apart from the non-negative group above, so a sign check
	 * (value < 0) is enough to tell which group a code type belongs to. ORGANIZATION_CODES takes
	 * -10001 and TERM_CODES -10000, so the block starts at -10000 even though it is not listed
	 * first.
	 */
	public static final int TERM_CODES = -10000;
	public static final int FACILITY_CODES = -10002;
	public static final int VEHICCLE_CODES = -10003;
	public static final int DEVICES_CODES = -10004;
	public static final int PERSON_CODES_ONFLD = -10005; // Only onfld persons
	public static final int PERSON_CODES_ONFLD4Subscribers = -10006; // Only onfld persons of subscriber
	public static final int PERSON_CODES_SUBSC = -10007; // All Subscriber persons
	public static final int CARRIER_CODES = -10008; 
	public static final int CARRIER_CODES4Subscriber = -10009; 
	public static final int DEVICEAUDIT_CODES	= -10010;//NOSONAR
	public static final int VEHICLE_CODES4Subscriber = -10011;
	
	//School Management 
	public static final int ROUTE_POINT_CODES = -10012;
	public static final int DIVISIONS_4FACILITY = -10013;
	public static final int TEACHERS_4FACILITY = -10014;
	public static final int CARRIER_CODES_DETAILS = -10015;// - all details - 
	public static final int ROUTE_CODES = -10016;// - details
	public static final int ROUTE_CODES4Subscriber = -10017;// codes only - for Subscriber
	public static final int PERSON_CODES_CAR4Activation = -10018;// codes only - for Carrier code value
	public static final int PERSON_CODES_SUB4Activation = -10019;// codes only - for Subscriber
	public static final int PERSONEXT_CODES_4Person = -10020;// codes only - for person  
	public static final int CUSTOMER_CODES = -10021;// codes only - for customer  

	public static final int POINT_CODES4Pickup = -10022;
	public static final int POINT_CODES4Site = -10023;
	public static final int POINT_CODES4Geofence = -10024;

  public static final int DEVICES_CODES4Subscriber = -10025;
	public static final int ROUTE_POINT_CODESWithOnlyPointInfo = -10026;
	public static final int CARRIER_CODES_DETAILS_WO_LOGIN = -10028;//For Unauthenticated request
	
	/**
	 * BATCHTAG_CODES_REGULAR (-10031), CARRIER_USER_CODES (-10030) and BOOKED_EMPLOYEES (-10027)
	 * are listed out of sequence. Every value from -10000 through -10037 is still used exactly
	 * once in this block.
	 */
	public static final int BATCHTAG_CODES = -10029;
	public static final int BATCHTAG_CODES_REGULAR = -10031;
	public static final int CARRIER_USER_CODES = -10030;
	public static final int BOOKED_EMPLOYEES = -10027;
  public static final int VISITNG_PERSON_CODES = -10032;
  public static final int MATERIAL_CODES_4Order = -10033;//NOSONAR
  public static final int TASK_GROUP_CODES = -10034;
  public static final int PERSON_CODES_MAID = -10035;
  public static final int PERSON_CODES_ATTENDANT = -10036;
  
  /**
   * BATCHTAG_CODES_DEMAND is the lowest value at -10037. Because the block has no gaps, the next
   * unused value below it is -10038.
   */
  public static final int BATCHTAG_CODES_DEMAND = -10037;
}
