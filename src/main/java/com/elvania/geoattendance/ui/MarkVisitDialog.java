/*
 * Dialog-styled activity that offers either a visit "in" or a visit "out" button, depending on the
 * most recent stored visit record. Either button first requires a non-blank comment. The comment
 * is then returned to the caller through the launching intent, with action "1" for in or "2" for
 * out and the comment under the "cmt" extra. The activity then finishes.
 */
package com.elvania.geoattendance.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.constants.AndroidAppConstants;
import com.elvania.geoattendance.pojo.GeofenceAuditData;
import com.elvania.geoattendance.service.mediator.GeofenceAuditService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AndroidToastUtil;

public class MarkVisitDialog extends Activity implements AndroidAppConstants{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mark_visit_layout);
        GeofenceAuditService geofenceAuditService = new GeofenceAuditService(this);
        GeofenceAuditData latestVisitData = geofenceAuditService.getLatestVisitData();
        // With no record, or a description of "s1107", only the "in" button shows. With "s1108",
        // only the "out" button shows and the earlier comment is prefilled. Any other description
        // leaves the visibility set in the layout.
        if(latestVisitData==null || "s1107".equalsIgnoreCase(latestVisitData.getGeofenceDesc())){
            findViewById(R.id.btnMarkInVisit).setVisibility(View.VISIBLE);
            findViewById(R.id.btnMarkOutVisit).setVisibility(View.GONE);
        }else if("s1108".equalsIgnoreCase(latestVisitData.getGeofenceDesc())){
            findViewById(R.id.btnMarkInVisit).setVisibility(View.GONE);
            findViewById(R.id.btnMarkOutVisit).setVisibility(View.VISIBLE);
            if(AppUtil.isNotBlank(latestVisitData.getComment())) {
                ((EditText) findViewById(R.id.etComment)).setText(latestVisitData.getComment());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hiding the keyboard on pause keeps it from staying open after the dialog closes.
        AndroidAppUtil.hideKeyboard(this);
    }

    /**
     * With a blank comment a toast is shown and the dialog stays open with no result set;
     * otherwise the result carries action "1".
     */
    public void onClickMarkInVisit(View view){
        String comment = ((EditText)findViewById(R.id.etComment)).getText().toString();
        if(AppUtil.isBlank(comment)){
            AndroidToastUtil.showToast(this, "Please enter comment first.");
            return;
        }
        // Reusing the launching intent returns any extras the caller put in, alongside the
        // comment.
        Intent intentPassed = getIntent();
        intentPassed.setAction("1");
        intentPassed.putExtra("cmt", comment);
        setResult(RESULT_OK, intentPassed);
        finish();
    }

    /**
     * Same checks as the "in" handler, but the result carries action "2".
     */
    public void onClickMarkOutVisit(View view){
        String comment = ((EditText)findViewById(R.id.etComment)).getText().toString();
        if(AppUtil.isBlank(comment)){
            AndroidToastUtil.showToast(this, "Please enter comment first.");
            return;
        }
        Intent intentPassed = getIntent();
        intentPassed.setAction("2");
        intentPassed.putExtra("cmt", comment);
        setResult(RESULT_OK, intentPassed);
        finish();
    }
}
