package com.elvania.geoattendance.constants;

/**
 * Marker for the app's screens, tasks, services and DB handlers. It holds no constants: names
 * such as RESULT_OK here would clash with those the implementing Android classes inherit.
 */
public interface AndroidAppConstants {
}
