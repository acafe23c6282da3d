/*
 * Holds the short string codes that the program compares against and stores for genders, statuses,
 * event kinds, user, person and object types, and similar enumerated fields, grouped by a shared
 * name prefix. Every member is a public static final String set from a literal, so each is a
 * compile-time constant that the compiler copies into any class reading it; a changed value
 * reaches callers only after they are recompiled too. There are no methods and no mutable state.
 * Many literals recur across groups, so a bare code such as "INT" or "SCH" does not reveal which
 * group it belongs to.
 */
package com.elvania.common.codevalues.service;

/**
 * Only static fields are declared and no constructor is written, so Java supplies the default
 * public one, though every member can be read without an instance.
 */
public class CodeValueConstants {

	public static final String GENDER_MALE = "M";
	public static final String GENDER_FEMALE = "F";
	
	/**
	 * "PRO" here is the same literal as OBJECT_TYPE_PmntRecOrder, so the two compare equal
	 * wherever both could appear.
	 */
	public static final String SMS_MODE_TEST = "TES"; 
	public static final String SMS_MODE_PRODUCTION = "PRO"; 
	
	public static final String SMS_STATUS_SENT = "S";
	public static final String SMS_STATUS_ERROR = "E";
	
	/**
	 * BOTH has its own literal rather than being built from the other two, so a test that compares
	 * only against OPT or OPS by equality will not match OPB.
	 */
	public static final String ONBOARD_PENDING_NOTIF_TTP = "OPT";
	public static final String ONBOARD_PENDING_NOTIF_SMS = "OPS";
	public static final String ONBOARD_PENDING_NOTIF_BOTH= "OPB";	
		
	/**
	 * Each of these four codes is exactly five characters long.
	 */
	public static final String  FESS_PAID_MONTHLY ="MONTH";
	public static final String  FESS_PAID_QUARTERLY ="QUART";
	public static final String  FESS_PAID_HALFYEARLY ="HFYER";
	public static final String  FESS_PAID_YEARLY ="YEARL";
	
	

	public static final String  LAST_FMALE_NO_DROP ="LFND";
	public static final String  FIRST_FMALE_NO_PICKUP ="FFNP";
	
	
	/**
	 * These keys mix plain codes with underscore-and-number forms, and they are matched as whole
	 * strings; "PID_13" and "AID_13" differ only in their first letter.
	 */
	public static final String  TECH_PROP_LocationCaptureFrequency ="LOCCF";
	public static final String  TECH_PROP_LocationCaptureMinimumDistance ="LCMD";
	public static final String  TECH_PROP_LocationPostingFrequency ="LOCPF";
	public static final String  TECH_PROP_LocationPostingRetryCount ="PORET";
	public static final String  TECH_PROP_AuditPostingFrequency ="AUFR";
	public static final String  TECH_PROP_NumberOfCarrierLicenses ="MXCL";
	public static final String  TECH_PROP_NumberOfSubscriberLicenses ="MXSL";
	public static final String  TECH_PROP_MobileServerNumber ="MBLSN";
	public static final String  TECH_PROP_LocationPostingProtocolPreference ="PID_13";
	public static final String  TECH_PROP_LocationProviderPreference ="LID_12";
	public static final String  TECH_PROP_EnableAppAuditing ="AID_1";
	public static final String  TECH_PROP_AuditPostingProtocolPreference ="AID_13";
	
	/**
	 * "BA" is also LOC_PROVIDER_BestAvailable, and "INT" is shared with
	 * SUBSCRIBER_Reporting_Internet, NOTIFICATION_TYPE_InternalMsg and
	 * APPAUDIT_TYPE_CarrierAppInternetOnly.
	 */
	public static final String  POSTING_PROTOCOL_Interent ="INT";
	public static final String  POSTING_PROTOCOL_Sms ="SMS";
	public static final String  POSTING_PROTOCOL_BestAvailable ="BA";
	
	
	/**
	 * Codes in this group run up to eight characters, for example "PICKEDUP" and "OFFBOARD".
	 */
	public static final String  SUBSCRIBER_EVENT_OptingPickupDrop ="OPTING";
	public static final String  SUBSCRIBER_EVENT_NotifiedPickup ="PKNOTIF";
	public static final String  SUBSCRIBER_EVENT_NotifiedDrop ="DRNOTIF";
	public static final String  SUBSCRIBER_EVENT_PickedUp ="PICKEDUP";
	public static final String  SUBSCRIBER_EVENT_Dropped ="DROPPED";
	public static final String  SUBSCRIBER_EVENT_Absent ="ABSENT";
	public static final String  SUBSCRIBER_EVENT_AbsentNoPickup ="NOPICKUP";
	public static final String  SUBSCRIBER_EVENT_AbsentNoDrop ="NODROP";
	
	public static final String  SUBSCRIBER_EVENT_Notified ="NOTIF";
	public static final String  SUBSCRIBER_EVENT_Onboard ="ONBOARD";
	public static final String  SUBSCRIBER_EVENT_Offboard ="OFFBOARD";
	public static final String  SUBSCRIBER_EVENT_DropStarted ="DROPSTRD";
	
	
	public static final String  SUBSCRIBER_EVENT_Exception ="EXCP";
	
	/**
	 * These reuse the literals of POSTING_PROTOCOL_Interent and POSTING_PROTOCOL_Sms, so a value
	 * from either group equals its counterpart in the other.
	 */
	public static final String  SUBSCRIBER_Reporting_Internet ="INT";
	public static final String  SUBSCRIBER_Reporting_SMS ="SMS";
	
	
	public static final String  INQUIRY_STATUS_Closed ="CL";

	public static final String  BUSINESS_TYPE_SERVICE ="SR";
	public static final String  BUSINESS_TYPE_TRACTOR ="TR";
	public static final String  BUSINESS_TYPE_PHARMA_MARKETING ="PM";
	
	/**
	 * Three types use one letter, but InternalMsg uses three. "N" also equals YesNo_No, and "E"
	 * equals STATUS_ENABLE.
	 */
	public static final String  NOTIFICATION_TYPE_Email ="E";
	public static final String  NOTIFICATION_TYPE_SMS ="S";
	public static final String  NOTIFICATION_TYPE_Notification ="N";
	public static final String  NOTIFICATION_TYPE_InternalMsg ="INT";
	
	/**
	 * These are lower case, and String.equals is case-sensitive, so "Tomcat" does not match unless
	 * the caller compares with equalsIgnoreCase.
	 */
	public static final String  CONNECTION_POOL_Tomcat ="tomcat";
	public static final String  CONNECTION_POOL_Pml ="pml";
	
	/**
	 * "SCH" is the same literal as CALENDAR_TYPE_Scheduled, CHANGE_TYPE_Schedule and
	 * SCHEDULE_STATUS_SCHEDULE.
	 */
	public static final String  BOOKING_STATUS_Cancelled ="CAN";
	public static final String  BOOKING_STATUS_Scheduled ="SCH";
	public static final String  BOOKING_STATUS_BOOKED ="BKD";
	
	
	public static final String  CALENDAR_TYPE_Scheduled ="SCH";
	
	public static final String  USER_AUDIT_FromWeb ="WEB";
	public static final String  USER_AUDIT_FromApp ="APP";
	public static final String  USER_AUDIT_MobileWeb ="MEB";
	
	
	public static final String  CARRIER_ACTIVATION_Facility ="FAC";
	public static final String  CARRIER_ACTIVATION_Carrier ="CAR";
	public static final String  CARRIER_ACTIVATION_Subcriber ="SUB";
	
	/**
	 * "ORD" here equals ORDER_ReadyForDispatch, so the two cannot be told apart by value alone.
	 */
	public static final String  CarrierUpdateType_Order ="ORD";
	public static final String  CarrierUpdateType_Payment ="PMT";
	public static final String  CarrierUpdateType_Recovery ="REC";
	
	/**
	 * Three-letter entity codes sit beside single-letter create, delete and update codes. "CAR"
	 * also appears in CARRIER_ACTIVATION, USERTYPE and OBJECT_TYPE.
	 */
	public static final String  CHANGE_TYPE_Carrier ="CAR";
	public static final String  CHANGE_TYPE_Schedule ="SCH";
	public static final String  CHANGE_TYPE_LastTrip ="LTR";
	public static final String  CHANGE_TYPE_Geofence ="GEO";
	public static final String  CHANGE_TYPE_Create ="C";
	public static final String  CHANGE_TYPE_Delete ="D";
	public static final String  CHANGE_TYPE_Update ="U";
	
	/**
	 * Point codes mix one and two letters: "P", "G" and "S" beside "EP" and "NP".
	 */
	public static final String  POINT_TYPE_PickupPoints ="P";
	public static final String  POINT_TYPE_GeofencePoints ="G";
	public static final String  POINT_TYPE_EndPoint ="EP";
	public static final String  POINT_TYPE_SitePoints ="S";
	public static final String  POINT_TYPE_Normal ="NP";
	
	/**
	 * These letters carry no built-in order. Sorted as strings they come out "D" < "E" < "I" <
	 * "W", which puts Error before Info, so a severity comparison needs its own explicit ranking.
	 */
	public static final String LOGS_LEVEL_Debug ="D";
	public static final String LOGS_LEVEL_Info ="I";
	public static final String LOGS_LEVEL_Warning ="W";
	public static final String LOGS_LEVEL_Error ="E";
	
	public static final String SCHOOL_CAL_TYPE_HOLIDAY="HOL";
	public static final String SCHOOL_CAL_TYPE_SUNDAY="SUN";
	public static final String SCHOOL_CAL_TYPE_SATURDAY="SAT";
	public static final String SCHOOL_CAL_TYPE_OTHER="OTH";

	public static final String DEMAND_TYPE_ORIGINAL="OR";
	public static final String DEMAND_TYPE_PENALTY="PN";
	public static final String DEMAND_TYPE_MISC="MS";
	
	/**
	 * Schedule types use one letter, while the schedule statuses below use three.
	 */
	public static final String SCHEDULE_TYPE_DEMAND="D";
	public static final String SCHEDULE_TYPE_AUTOMATED="A";
	public static final String SCHEDULE_TYPE_REGULAR="R";
	
	public static final String SCHEDULE_STATUS_SCHEDULE="SCH";
	public static final String SCHEDULE_STATUS_CLOSED="CLS";
	public static final String SCHEDULE_STATUS_CONFIRMED="CNF";
	
	public static final String BATCH_STATUS_SCHEDULED="S";
	public static final String BATCH_STATUS_DELETED="D";
	
	
	public static final String EVENT_TYPE_Event="EVNT";
	public static final String EVENT_TYPE_Meeting="MEET";
	public static final String EVENT_TYPE_Misc_notices="NOTC";
	
	public static final String CLASSTEACHER_TYPE_classTeacher="CLTEA";
	public static final String CLASSTEACHER_TYPE_secondaryTeacher="SETEA";
	
	/**
	 * ORDER_STATUS_Places and ORDER_Placed hold the same "OP". Both therefore match the same
	 * stored value, and using both as case labels in one switch would be a duplicate-label compile
	 * error.
	 */
	public static final String ORDER_STATUS_Places="OP";
	public static final String ORDER_Placed="OP";
	public static final String ORDER_Dispatched="OD";
	public static final String ORDER_ReadyForDispatch="ORD";

	/**
	 * Each canteen code is five characters long and begins with "CAN".
	 */
	public static final String ATTENDANCE_TYPE_CANTEEN="CANTN";
	public static final String ATTENDANCE_TYPE_CANTEEN_Bfast="CANBF";
	public static final String ATTENDANCE_TYPE_CANTEEN_Lunch="CANLN";
	public static final String ATTENDANCE_TYPE_CANTEEN_Snacks="CANSN";
	
	/**
	 * BOOKING_TYPE_SIMPLE uses a four-letter code, unlike BOOKING_TYPE_Pickup and
	 * BOOKING_TYPE_Drop, which use single letters.
	 */
	public static final String BOOKING_TYPE_SIMPLE="SMPL";
	public static final String ATTENDANCE_TYPE_ATTENDANCE="ATTND";
	public static final String ATTENDANCE_INOUT_IN="ATTNDIN";
	public static final String ATTENDANCE_INOUT_OUT="ATTNDOUT";
	public static final String ATTENDANCE_TYPE_LIBRARY="LIBRY";
	
	/**
	 * The five geofence-usage codes are all distinct from one another and run from four to six
	 * characters.
	 */
	public static final String GEOFENCE_USEDFOR_ArrivalDeparture="ARRDPT";
	public static final String GEOFENCE_USEDFOR_PointViolation="PTVL";
	public static final String GEOFENCE_USEDFOR_RouteViolation="RTVL";
	public static final String GEOFENCE_USEDFOR_Tracking="TRAC";
	public static final String GEOFENCE_USEDFOR_Attendance="ATTD";
	
	
	
	public static final String CARRIER_EVENT_MovedInsideZone="MOVEDIN";
	public static final String CARRIER_EVENT_MovedOutOfZone="MOVEDOUT";
	
		
	public static final String PICKUP_DROP_AUDIT_Exceptions="PDEXCP";
	
	public static final String GEOFENCE_ROUTE_MovedIn="GFRTIN";
	public static final String GEOFENCE_ROUTE_MovedOut="GFRTOT";
	public static final String GEOFENCE_POINT_MovedIn="GFPTIN";
	public static final String GEOFENCE_POINT_MovedOut="GFPTOT";
	/**
	 * "UNCHHLT" has seven characters, while the four route and point codes above it have six.
	 */
	public static final String GEOFENCE_UnscheduledHalt="UNCHHLT";
	

	public static final String  SPEED_UNIT_KMPerHR ="KMHR";
	public static final String  SPEED_UNIT_MilesPerHR ="MPH";
	
	/**
	 * Capture and Sent are lower-case "c" and "s", while Locked is upper-case "L". Equality is
	 * case-sensitive, so "C" or "S" does not match.
	 */
	public static final String  LOCATION_STATUS_Capture ="c";
	public static final String  LOCATION_STATUS_Locked ="L";
	public static final String  LOCATION_STATUS_Sent ="s";
	
	
	public static final String  YesNo_Yes ="Y";
	public static final String  YesNo_No ="N";
	
	
	/**
	 * STATUS_DELETED is "P" and STATUS_DISABLE is "D", so a general status of "D" means disabled.
	 * BATCH_STATUS_DELETED, however, uses "D" for deletion.
	 */
	public static final String  STATUS_ENABLE ="E";
	public static final String  STATUS_DISABLE ="D";
	public static final String  STATUS_DELETED ="P";
	
	public static final String  DEVICE_TYPE_VTS ="VTS";
	public static final String  DEVICE_TYPE_ANDROID ="AND";
	
	
	public static final String  LOC_PROVIDER_Gps ="GPS";
	public static final String  LOC_PROVIDER_BestAvailable ="BA";
	public static final String  LOC_PROVIDER_NetWork ="NW";
	
	
	/**
	 * "P" and "D" here equal POINT_TYPE_PickupPoints and STATUS_DISABLE, so these codes are
	 * meaningful only together with their field.
	 */
	public static final String  BOOKING_TYPE_Pickup ="P";
	public static final String  BOOKING_TYPE_Drop ="D";	
	
	/**
	 * Several user-type literals, such as "SUB", "TCR", "VND" and "CAR", match the PERSON_TYPE and
	 * OBJECT_TYPE codes of the same name.
	 */
	public static final String  USERTYPE_Subscriber ="SUB";	
	public static final String  USERTYPE_OrganizationAdmin ="OA";	
	public static final String  USERTYPE_CarrierPerson ="CAP";	
	public static final String  USERTYPE_FacilityAdmin ="FA";	
	public static final String  USERTYPE_PortalAdmin ="PA";	
	public static final String  USERTYPE_Carrier ="CAR";	
	public static final String  USERTYPE_Vendor ="VND";	
	public static final String  USERTYPE_Teacher ="TCR";	
	public static final String  USERTYPE_Both ="BTH";	
	
	
	public static final String  PERSON_TYPE_Subscriber ="SUB";	
	public static final String  PERSON_TYPE_VisitingPerson ="VST";	
	public static final String  PERSON_TYPE_Teacher ="TCR";	
	public static final String  PERSON_TYPE_Maid ="MAD";	
	public static final String  PERSON_TYPE_Attendant ="ADT";	
	public static final String  PERSON_TYPE_OnFieldPerson ="ONF";
	public static final String  PERSON_TYPE_Vendor ="VND";
	public static final String  PERSON_TYPE_Customer ="CST";
	
	
	/**
	 * Object-type codes are all three letters and distinct within this group, and several coincide
	 * with USERTYPE and PERSON_TYPE values.
	 */
	public static final String  OBJECT_TYPE_Vehicle ="VHL";	
	public static final String  OBJECT_TYPE_Visit ="VRP";	
	public static final String  OBJECT_TYPE_PersonExtn ="PEX";	
	public static final String  OBJECT_TYPE_LICENSE ="LIC";	
	public static final String  OBJECT_TYPE_Attendance ="ATT";	
	public static final String  OBJECT_TYPE_Teacher ="TCR";	
	public static final String  OBJECT_TYPE_Device ="DVC";
	public static final String  OBJECT_TYPE_Inquiry ="INQ";
	public static final String  OBJECT_TYPE_Customer ="CST";
	public static final String  OBJECT_TYPE_PmntRecOrder ="PRO";
	public static final String  OBJECT_TYPE_Vendor ="VND";
	public static final String  OBJECT_TYPE_Subscriber ="SUB";
	public static final String  OBJECT_TYPE_Facility ="FAC";
	public static final String  OBJECT_TYPE_Carrier ="CAR";
	public static final String  OBJECT_TYPE_Person ="PER";
	public static final String  OBJECT_TYPE_Organization ="ORG";

	
	
	public static final String  SUBS_ACCESS_TYPE_Sales ="SAL";
	public static final String  SUBS_ACCESS_TYPE_Dispatch ="DIS";
	
	
	/**
	 * The thirteen device-audit codes are single distinct letters, but "E", "D", "I" and "S" also
	 * occur in the log-level, status and notification groups.
	 */
	public static final String  DEVICE_AUDIT_Misc ="M";
	public static final String  DEVICE_AUDIT_Health ="H";
	public static final String  DEVICE_AUDIT_Battery ="B";
	public static final String  DEVICE_AUDIT_Internet ="I";
	public static final String  DEVICE_AUDIT_Service ="S";
	public static final String  DEVICE_AUDIT_Restart ="R";
	public static final String  DEVICE_AUDIT_Upgrade ="U";
	public static final String  DEVICE_AUDIT_Emergency ="E";
	public static final String  DEVICE_AUDIT_Violation ="V";
	public static final String  DEVICE_AUDIT_Debug ="D";
	public static final String  DEVICE_AUDIT_LifeCycle ="L";
	public static final String  DEVICE_AUDIT_Geofence ="G";
	public static final String  DEVICE_AUDIT_Provider ="P";
	
	/**
	 * Single letters, with "S" and "C" reused by other groups such as NOTIFICATION_TYPE_SMS.
	 */
	public static final String  APPQUE_TYPE_SubPerson ="S";
	public static final String  APPQUE_TYPE_Carrier ="C";
	public static final String  APPQUE_TYPE_Facility ="F";
	
	public static final String IMAGECAPTURE_STARTEVENT_ManualKickOff="ADHOC";
	public static final String IMAGECAPTURE_STARTEVENT_ObeyTrackingTime="TRCTM";
	public static final String IMAGECAPTURE_STARTEVENT_OnTripStart="TRPST";
	
	public static final String IMAGECAPTURE_FrontPictureCaptures="FPCAP";
	public static final String IMAGECAPTURE_BackPictureCaptures="BBCAP";
	
	/**
	 * Single-letter algorithm codes; "G" also equals DEVICE_AUDIT_Geofence.
	 */
	public static final String PROXIMITY_ALGORITHM_GEOFENCE="G";
	public static final String PROXIMITY_ALGORITHM_ARIAL_DISTANCE="A";
	public static final String PROXIMITY_ALGORITHM_ROUTE_DISTANCE="R";
	
	public static final String DBSTRUCTURE_TYLE_Location="L"; 

	/**
	 * This set and PAYMENT_MODE below use different literals for the same modes: cash is "CSH"
	 * here but "CS" there, and cheque is "CHQ" here but "CH" there. A value written with one set
	 * never equals the other set's constant.
	 */
	public static final String PaymentMode_Cheque="CHQ"; 
	public static final String PaymentMode_Cash="CSH"; 
	public static final String PaymentMode_DemandDraft="DD"; 
	
	public static final String VISIT_STATUS_APPROVED="VA";
	public static final String VISIT_STATUS_UNAPPROVED="VU";
	
	/**
	 * "INTAL" and "INT" differ only in their suffix, so a prefix check such as startsWith("INT")
	 * matches both.
	 */
	public static final String APPAUDIT_TYPE_AppInternetAll="INTAL"; 
	public static final String APPAUDIT_TYPE_CarrierAppInternetOnly="INT"; 
	
	
	public static final String PAYMENT_MODE_CASH="CS";
	public static final String PAYMENT_MODE_CHECK="CH";
	public static final String PAYMENT_MODE_ONLINE="ON";
	
	
	/**
	 * Organization codes vary in length from four to eight characters, from "OFFC" to "ONFLDPUB".
	 */
	public static final String ORGANIZATION_TYPE_SchoolBus="SCHL";
	public static final String ORGANIZATION_TYPE_Taxi="TAXICAB";
	public static final String ORGANIZATION_TYPE_OfficeBus="OFFC";
	public static final String ORGANIZATION_TYPE_PaymentRecovery="PMTREC";
	public static final String ORGANIZATION_TYPE_OnField="ONFLD";
	public static final String ORGANIZATION_TYPE_OnFieldPublicDomain="ONFLDPUB";
	
}
