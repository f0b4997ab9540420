/*
 * Shows the staff list read from an encrypted local file, with search filtering and a panel of
 * plan, balance and staff-quota figures. onCreate only binds views, and onResume needs those
 * fields in place, because onResume does almost all of the setup on every return to the screen. It
 * reloads the map through LoadStaff, builds a Handler and passes both to the adapter, then refills
 * the quota texts from the "l" preferences. The Handler carries a selected row back here to open
 * that person's details. One dialog field is shared by the reconnect action and the expired-plan
 * prompt.
 */
package com.solrolix.kolibri;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.solrolix.kolibri.Adapters.StaffListAdapterRecycler;
import com.solrolix.kolibri.UI.PinCodeUtils;

import java.io.File;
import java.util.LinkedHashMap;

public class ActivityStaffList extends AppCompatActivity {
    public TextView costperstaff, daysleft, staff, docdata, tarifniyplan;
    public ProgressBar staffPB;
    public SharedPreferences sharedPreferences;
    public Context context;
    public RecyclerView staffList;
    public StaffListAdapterRecycler staffListAdapter;
    public LinkedHashMap data;
    public Handler handler;
    public FloatingActionButton addStaff;
    public View textPanel;
    public Toolbar toolbar;

    /**
     * Returns null when staff.data does not exist in the app's files directory, otherwise the
     * decrypted object cast to a LinkedHashMap whose values are maps holding a nested "data" map,
     * as the handler in onResume reads them.
     */
    public static LinkedHashMap LoadStaff(Context context) {
        LinkedHashMap data = null;
        File file = new File(context.getFilesDir(), "staff" + ".data");
        if (file.exists())
            data = (LinkedHashMap) KolibriApp.cryptoUtils.decryptObjectFromFileData(file, context);
        return data;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar Up arrow takes the same path as the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back always starts the main doctor menu and finishes this screen, rather than returning
        // to whichever activity opened it.
        Intent i1 = new Intent(this, ActivityMainMenuDoc.class);
        startActivity(i1);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_list);
        // The "l" preferences hold the login fields cleared on logout and the plan, balance and
        // quota values read in onResume.
        sharedPreferences = getSharedPreferences("l", MODE_PRIVATE);
        context = getApplicationContext();
        staffList = (RecyclerView) findViewById(R.id.staffList);
        addStaff = (FloatingActionButton) findViewById(R.id.addStaff);
        staffPB = findViewById(R.id.staffPB);
        tarifniyplan = findViewById(R.id.tarifniyplan);
        docdata = findViewById(R.id.docdata);
        daysleft = findViewById(R.id.daysleft);
        staff = findViewById(R.id.staff);
        costperstaff = findViewById(R.id.costperstaff);
        textPanel = (View) findViewById(R.id.textPanel);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.patienlistmenu, menu);

        final MenuItem item = menu.findItem(R.id.appSearchBar);
        final SearchView searchView = (SearchView) item.getActionView();
        searchView.setQueryHint("Search");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting a menu query brings the text panel back; returning false leaves the
                // submit to the SearchView's default handling.
                if (textPanel.getVisibility() == View.GONE)
                    textPanel.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change re-filters the adapter and hides the text panel while typing.
                staffListAdapter.getFilter().filter(newText);
                if (textPanel.getVisibility() != View.GONE)
                    textPanel.setVisibility(View.GONE);
                return false;
            }
        });
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search action restores the panel; returning true lets the
                // collapse go ahead.
                if (textPanel.getVisibility() == View.GONE)
                    textPanel.setVisibility(View.VISIBLE);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus shows the panel and gaining focus hides it, so the panel is visible
                // only while the query field is not being edited.
                if (!hasFocus) {
                    if (textPanel.getVisibility() == View.GONE)
                        textPanel.setVisibility(View.VISIBLE);
                } else {
                    if (textPanel.getVisibility() != View.GONE)
                        textPanel.setVisibility(View.GONE);
                }
            }
        });
        return true;
    }

    /**
     * Only one reference is kept, so a later assignment from reconnect or the expired-plan prompt
     * replaces the earlier one.
     */
    public AlertDialog dialog;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog here stops it from outliving the activity's window.
        data = null;
        if (dialog != null)
            dialog.dismiss();
        staffListAdapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.toSite:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the web version of the staff list through an ACTION_VIEW intent.
                intent.setData(Uri.parse(KolibriApp.domain + "/main/doctor/staff/list"));
                startActivity(intent);
                return true;
            case R.id.profile_settings:
                Intent it = new Intent(this, ActivityProifileSettings.class);
                startActivity(it);
                return true;
            case R.id.system_settings:
                Intent i1 = new Intent(this, ActivitySystemSettings.class);
                startActivity(i1);
                return true;
            case R.id.action_settings:
                Intent i6 = new Intent(this, ActivitySettings.class);
                startActivity(i6);
                return true;
            case R.id.action_logout:
                // The four login values are blanked with commit, which writes synchronously, so
                // they are already cleared when logoutClean runs; finish keeps this screen off the
                // back stack.
                SharedPreferences sp = getSharedPreferences("l", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("token", "");
                editor.putString("user_id", "");
                editor.putString("pwd", "");
                editor.putString("lgn", "");
                editor.commit();
                KolibriApp.logoutClean(this);
                Intent i = new Intent(this, ActivityLogin.class);
                startActivity(i);
                finish();
                return true;
            case R.id.reconnect:
                // The current dialog is passed in and the returned one is stored, so onDestroy
                // dismisses the latest.
                dialog = ActivityMainMenuDoc.reconnect(this, dialog);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with activityResumed in onResume.
        KolibriApp.activityPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        KolibriApp.activityResumed();
        PinCodeUtils.biometricAccess(this);
        if (KolibriApp.settingsLocaleFlag) {
            // The flag is cleared before recreate so that the recreated instance does not recreate
            // again.
            KolibriApp.settingsLocaleFlag = false;
            recreate();
        }
        // Recomputed before costStaff and ballance are displayed below.
        KolibriApp.calculatePrices(sharedPreferences);
        toolbar = (Toolbar) findViewById(R.id.toolbar1);
        toolbar.setTitle(R.string.STAFF);
        addStaff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActivityStaffList.this, ActivityAddStaff.class);
                startActivity(i);
                finish();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Reloaded on every resume so that staff added or changed on other screens appears; null
        // when the file is absent.
        data = LoadStaff(context);
        // Message 1 carries the key of the selected staff entry; open its details
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // msg.obj is the key into data, and the nested "data" map supplies the extras for
                // ActivityStaff.
                if (msg.what == 1) {
                    LinkedHashMap dict = (LinkedHashMap) data.get(msg.obj);
                    dict = (LinkedHashMap) dict.get("data");

                    Intent i = new Intent(ActivityStaffList.this, ActivityStaff.class);
                    i.putExtra("staff_id", (String) dict.get("_id"));
                    i.putExtra("staff_name", (String) dict.get("full_name"));
                    i.putExtra("staff_email", (String) dict.get("login_email"));
                    i.putExtra("staff_phone", (String) dict.get("phone"));
                    i.putExtra("staff_etag", (String) dict.get("_etag"));
                    startActivity(i);
                    finish();
                }
                return false;
            }
        });
        staffList.setLayoutManager(new LinearLayoutManager(this));
        if (staffList.getItemDecorationCount() == 0)
            staffList.addItemDecoration(new DividerItemDecoration(this,
                    DividerItemDecoration.VERTICAL));
        // The adapter gets the same map and handler, which is how a selection reaches
        // handleMessage above.
        staffListAdapter = new StaffListAdapterRecycler(data, handler);
        staffList.setAdapter(staffListAdapter);

        // A second search widget in the layout filters the same adapter but leaves the text panel
        // alone.
        android.widget.SearchView searchView = (android.widget.SearchView) findViewById(R.id.search);
        searchView.setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                staffListAdapter.getFilter().filter(newText);
                return false;
            }
        });
        // With free_staff 5 and free_staff_left 2, the text reads "STAFF 2 | 5" and the bar below
        // shows 3 of 5 used.
        staff.setText(getString(R.string.STAFF) + " " + String.valueOf(sharedPreferences.getInt("free_staff_left", 0)) + " | "
                + String.valueOf(sharedPreferences.getInt("free_staff", 0)));
        int i = sharedPreferences.getInt("free_staff", 0) - sharedPreferences.getInt("free_staff_left", 0);
        // A left count above the total would give a negative used count, so it is clamped to 0,
        // for example 5 minus 7 gives 0.
        if (i < 0)
            i = 0;
        staffPB.setMax(sharedPreferences.getInt("free_staff", 0));
        staffPB.setProgress(i);
        tarifniyplan.setText(getResources().getText(R.string.CURRENT_PLAN) + " " + sharedPreferences.getString("plan_name", "-") +
                " (" + String.valueOf(sharedPreferences.getInt("days_left", 0)) + getResources().getText(R.string.DAYS_LEFT) + ")");
        // The day count appears in the plan text, so this view is hidden each time.
        daysleft.setVisibility(View.GONE);
        costperstaff.setText(getResources().getText(R.string.STAFF_PRICE) + " " + KolibriApp.costStaff + " " + sharedPreferences.getString("currency", ""));
        docdata.setText(getString(R.string.BALANCE) + " " + KolibriApp.ballance + " " + sharedPreferences.getString("currency", "*||*"));
        // A missing "offline" key counts as offline: the title changes and adding staff is
        // disabled.
        if (sharedPreferences.getBoolean("offline", true)) {
            toolbar.setTitle(getString(R.string.offile_title));
            addStaff.setEnabled(false);
        } else {
            addStaff.setEnabled(true);
        }
        // A missing days_left key defaults to 0, so the expired-plan prompt appears on every
        // resume until a positive value is stored.
        if (sharedPreferences.getInt("days_left", 0) <= 0) {
            daysleft.setTextColor(getResources().getColor(R.color.Red));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(getLayoutInflater().inflate(R.layout.dialog_somnenie, null));
            builder.setMessage(R.string.sub_expired_message);
            builder.setNegativeButton(R.string.CANCEL, new CancelDialogClickListener());
            builder.setPositiveButton(R.string.purchase,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Purchase opens the plans page on the site, cancels the dialog and
                            // finishes this screen.
                            intent.setData(Uri.parse(KolibriApp.domain + "/main/plans/"));
                            startActivity(intent);
                            dialog.cancel();
                            finish();
                        }
                    });
            // Stored in the shared field so onDestroy can dismiss it.
            dialog = builder.create();
            dialog.show();
        }
    }
}
