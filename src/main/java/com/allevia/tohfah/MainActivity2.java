/*
 * Runs the main screen: a list of bundled media files that opens a player activity, a floating
 * menu of settings, share, rate, developer page, contact, help and exit actions, and a set of
 * prompts shown when the user leaves. onCreate reads flags and counters from the default shared
 * preferences, builds the list from the asset names, and may resume the last track straight away.
 * The player is started for a result so that onActivityResult can clear the playerOpen guard that
 * blocks a second launch. On exit, the stored exit and open counters pick at most one dialog; each
 * dialog button either exits the process or opens another screen. The four dialogs share one
 * Dialog field.
 */
package com.allevia.tohfah;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.solravia.data.google.PlayerActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import unnamed.FabMenu;
import unnamed.FabMenuItem;
import unnamed.FabMenuListener;
import unnamed.VideoListAdapter;

public class MainActivity2 extends AppCompatActivity {

    /**
     * Asset names under "med"; each name must begin with three digits, which select the string
     * resources shown for that row.
     */
    public String[] mediaFiles;
    public ListView videoList;
    /**
     * First visible row and its pixel offset, saved as "index" and "top" so the list reopens where
     * it was left.
     */
    public int listIndex, scrollTop;
    public boolean firstTime = true;
    public SharedPreferences prefs;
    public int appOpenCount = 0;
    public boolean rated = false, shared = false;
    public boolean contacted = false;
    public boolean autoStart = true;
    public int loadState, savedAudioIndex, savedMediaPosition;
    /**
     * Row last tapped; it is sent to the player as STREAM1 by startPlayerIfNeeded.
     */
    public int selectedIndex = 0;

    /**
     * Created lazily by whichever of the four show*Dialog methods runs first, then reused by all
     * of them.
     */
    public Dialog dialog;
    public View contentView;
    public Typeface fontTypeface;
    /**
     * Picks the "athkar" string to show; showAthkarDialog keeps it in the range 0 to 11.
     */
    public int athkarCounter;
    public String congratMessage = "";
    public int exitCounter = 0;
    /**
     * True from a player launch until onActivityResult; while set, list taps start nothing.
     */
    public boolean playerOpen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        try {
            // Portrait is locked only below API 26; any failure to set the orientation is ignored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ignored) {
        }
        // prefs must be set before loadPreferences, which reads every stored field from it, and
        // before the saveInt below.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        loadPreferences();
        try {
            // If this fails, fontTypeface stays null; each later setTypeface call on it sits
            // inside its own try.
            fontTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/font1.otf");
        } catch (Exception e) {
            // Typeface not loaded
        }
        // The open count wraps before it reaches 1000 and restarts at 3, so it stays bounded. For
        // example, a stored 999 becomes 1000 here and is saved as 3. It is saved at once, because
        // every exit path ends with System.exit. A recreation, such as on rotation, is no new open.
        if (savedInstanceState == null && ++appOpenCount == 1000) appOpenCount = 3;
        saveInt("app_opened", appOpenCount);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        setupFabMenu();
        // Must run after loadPreferences, since the snackbar text depends on the stored
        // congratMessage.
        showWelcomeSnackbar();
        contentView = findViewById(android.R.id.content);
        videoList = findViewById(R.id.lvVideo);

        ArrayList<Map<String, String>> list = new ArrayList<>();
        try {
            this.mediaFiles = this.getAssets().list("med");
        }catch (IOException e) {
            e.printStackTrace();
        }

        loadState = 1;
        // For example, an asset named "012x" parses to 12 and looks up "Sur12" and "SurAr12". A
        // name without three leading digits makes parseInt throw, and a missing resource makes
        // getString throw, because getIdentifier returns 0 when no resource matches.
        for (int i = 0; i < mediaFiles.length; i++) {
            Map<String, String> pair = new HashMap<>();
            pair.put("First", this.getString(this.getResources()
                    .getIdentifier("string/Sur" + Integer.parseInt(mediaFiles[i].substring(0,3)),
                            null, this.getPackageName())));
            pair.put("Second", this.getString(this.getResources()
                    .getIdentifier("string/SurAr" + Integer.parseInt(mediaFiles[i].substring(0,3)),
                            null, this.getPackageName())));
            list.add(pair);
        }

        // Rows follow the order of mediaFiles, so a row position is also the asset index passed to
        // the player.
        VideoListAdapter adapter = new VideoListAdapter(MainActivity2.this, list);
        videoList.setAdapter(adapter);
        videoList.setVisibility(ListView.VISIBLE);
        // Done after the adapter is set, so the saved index refers to these rows.
        restoreListPosition();

        videoList.setOnItemClickListener(this::handleItemClick);
        // Auto-start resumes the saved track and position only once the player has been opened at
        // least once, and only on a launch, not when the activity is recreated.
        if (autoStart && !firstTime && savedInstanceState == null)
            startPlayer();
    }
    /**
     * Stores the tapped row; the tap is ignored while a player launched from here has not yet
     * returned.
     */
    private void handleItemClick(AdapterView parent, View view, int position, long id) {
        selectedIndex = position;
        startPlayerIfNeeded();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the player, whatever the request or result code, clears the guard so the
        // next tap can launch again.
        playerOpen = false;
    }

    /**
     * Resumes the track and position read by loadPreferences, without checking playerOpen. Writing
     * first_time as false lets later launches auto-start.
     */
    public final void startPlayer() {
        playerOpen = true;
        Intent intent = new Intent(MainActivity2.this, PlayerActivity.class);
        intent.putExtra("STREAM1", savedAudioIndex);
        intent.putExtra("saved_media_position", savedMediaPosition);
        firstTime = false;
        saveBoolean("first_time", false);
        startActivityForResult(intent, 1);
    }

    public final void startPlayerIfNeeded() {
        if (!playerOpen) {
            // Only the stored preference is zeroed before the new track starts; the
            // savedMediaPosition field keeps its loaded value.
            resetSavedPosition();
            playerOpen = true;
            Intent intent = new Intent(MainActivity2.this, PlayerActivity.class);
            intent.putExtra("STREAM1", selectedIndex);
            // Saving the list position here means the list reopens at the tapped row even if the
            // process is later ended.
            saveListPosition();
            firstTime = false;
            saveBoolean("first_time", false);
            startActivityForResult(intent, 1);
        }
    }

    public final void resetSavedPosition() {
        saveInt("saved_media_position", 0);
    }

    public final void dismissDialog() {
        // The null check is needed because dialog exists only after one of the dialog methods has
        // built it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    /**
     * The list position is saved first because every path below can end in System.exit. Offline,
     * only the open count matters: a stored count of 6 gives 6 % 5 == 1 and shows the athkar
     * dialog, while 7 exits at once. If the counter prompts throw, the process exits.
     */
    public final void handleExit() {
        saveListPosition();
        if (App.isNetworkAvailable(this))
            try {
                handleExitCounter();
            } catch (Exception e) {
                System.exit(0);
            }
        else if (appOpenCount %5 == 1)
            showAthkarDialog();
        else System.exit(0);
    }
    public final void setupFabMenu() {
        try {
            FloatingActionButton fav = findViewById(R.id.fav);
            // Seven items are added in a fixed order, and the switch below maps positions 0 to 6
            // to the same actions in that same order, so the two lists must be changed together.
            FabMenu.Builder builder = new FabMenu.Builder(this, fav);
            builder.addItem(new FabMenuItem(getString(R.string.txtSetting), R.drawable.ic_action_settings));
            builder.endItem();
            builder.addItem(new FabMenuItem(getString(R.string.txtShare), R.drawable.ic_action_share));
            builder.endItem();
            builder.addItem(new FabMenuItem(getString(R.string.rate), R.drawable.ic_star));
            builder.endItem();
            builder.addItem(new FabMenuItem(getString(R.string.more_apps), R.drawable.ic_more_app));
            builder.endItem();
            builder.addItem(new FabMenuItem(getString(R.string.contact), R.drawable.ic_email));
            builder.endItem();
            builder.addItem(new FabMenuItem(getString(R.string.help), R.drawable.help));
            builder.endItem();
            builder.addItem(new FabMenuItem(getString(R.string.exit), R.drawable.ic_menu_exit));
            builder.endItem();
            builder.setListener(new FabMenuListener() {
                @Override
                public void onItemSelected(View view, int position) {
                    // Position 6 runs the same exit path as the back key, including its prompts.
                    switch (position) {
                        case 0:
                            Intent setting = new Intent(MainActivity2.this, Setting.class);
                            startActivity(setting);
                            break;
                        case 1:
                            shareApp();
                            break;
                        case 2:
                            openAppInMarket();
                            break;
                        case 3:
                            openDeveloperPage();
                            break;
                        case 4:
                            Intent email = new Intent(MainActivity2.this, Email.class);
                            startActivity(email);
                            break;
                        case 5:
                            Intent help = new Intent(MainActivity2.this, Help.class);
                            startActivity(help);
                            break;
                        case 6:
                            handleExit();
                            break;
                    }
                }
            });
            builder.show();
            fav.show();
        } catch (Exception e) {
            ((FloatingActionButton) findViewById(R.id.fav)).hide();
        }
    }

    public final void showWelcomeSnackbar() {
        try {
            CoordinatorLayout contextView = findViewById(R.id.coordinatorLayout);
            // A stored congratulation message takes the place of the default welcome text whenever
            // it is non-empty.
            Snackbar snackbar = congratMessage.equals("") ?
                    Snackbar.make(contextView, getString(R.string.WelcomeMsg), Snackbar.LENGTH_LONG) :
                    Snackbar.make(contextView, congratMessage, Snackbar.LENGTH_LONG);
            // snackbar_text is the Material snackbar's own text view; both alignment and gravity
            // are set to center it. Any failure only skips the snackbar.
            TextView snackBarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
            snackBarTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            snackBarTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            snackbar.show();
        } catch (Exception ignored) {

        }

    }
    /**
     * The defaults describe a first launch: firstTime and autoStart true, appOpenCount 1, all
     * counters and saved positions 0, and every prompt flag false.
     */
    public final void loadPreferences() {
        firstTime = prefs.getBoolean("first_time", true);
        rated = prefs.getBoolean("rate_key", false);
        shared = prefs.getBoolean("share_pressed", false);
        contacted = prefs.getBoolean("contact_pressed", false);
        appOpenCount = prefs.getInt("app_opened", 1);
        athkarCounter = prefs.getInt("athkar_counter", 0);
        exitCounter = prefs.getInt("exit_counter", 0);
        savedAudioIndex = prefs.getInt("saved_audio_index", 0);
        savedMediaPosition = prefs.getInt("saved_media_position", 0);
        congratMessage = prefs.getString("congrat_message", "");
        autoStart = prefs.getBoolean("autostart", true);
    }

    public final void restoreListPosition() {
        View view = videoList.getChildAt(0);
        // With no saved "index" the list opens at row 0; the "top" default is the current offset
        // of the first child, or 0 when the list has none yet.
        listIndex = prefs.getInt("index", 0);
        int top = view != null ? view.getTop() - videoList.getPaddingTop() : 0;
        scrollTop = prefs.getInt("top", top);
        videoList.setSelectionFromTop(listIndex, scrollTop);
    }

    /**
     * The market scheme needs a store app to handle it; if that launch fails for any reason the
     * web search is tried, and a second failure is ignored.
     */
    public final void openDeveloperPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=pub:" + getString(R.string.Developer_Name)));
        try {
            startActivity(intent);
        } catch (Exception e) {
            try {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + getString(R.string.Developer_Name)));
                startActivity(intent);
            } catch (Exception ignored) {}
        }
    }
    /**
     * The counter is saved before any choice, so each exit with a network counts once even when
     * the process then exits. Cycle: 2 gives rate unless rated, 3 share unless shared, 4 contact
     * unless contacted, 0 and 1 fall through. Share and contact stop once the counter reaches 15,
     * so they appear at most at 3, 8, 13 and 4, 9, 14; rate has no cap. A branch whose flag is set
     * falls through: at 3 with shared true, the contact test fails and the open-count test
     * decides.
     */
    public final void handleExitCounter() {
        exitCounter++;
        saveInt("exit_counter", exitCounter);
        if (exitCounter %5 == 2 && !rated) {
            showRateDialog();
        }
        else if (exitCounter %5 == 3 && !shared && exitCounter < 15)
            showShareDialog();
        else if (exitCounter %5 == 4 && !contacted && exitCounter < 15)
            showContactDialog();
        else if (appOpenCount %5 == 1)
            showAthkarDialog();
        else System.exit(0);
    }

    public final void shareApp() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.app_name));
        // The text is the welcome line, the share message plus the qary string, the app name, and
        // a store link built from the package name, each on its own line.
        sendIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.WelcomeMsg) + "\n"
                + this.getString(R.string.ShareMsg1) + " " + this.getString(R.string.qary) + "\n"
                + this.getString(R.string.app_name) + "\n"
                + "https://play.google.com/store/apps/details?id=" + this.getPackageName());
        // The chooser title puts the app name and the share label on two lines.
        this.startActivity(Intent.createChooser(sendIntent, this.getResources().getString(R.string.app_name)+"\n"+this.getResources().getString(R.string.txtShare)));
    }

    public final void openAppInMarket() {
        Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
        // NO_HISTORY keeps the store page off the back stack; NEW_DOCUMENT with MULTIPLE_TASK
        // opens it in a separate task.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try{
            startActivity(marketIntent);
        }catch(ActivityNotFoundException error){
            startActivity(new Intent( Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }
    /**
     * commit writes synchronously, which matters because System.exit often follows at once; apply
     * could lose the write.
     */
    public final void saveInt(String key, Integer value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Also uses commit for the same reason: the flags it writes are read on the next launch, often
     * right after an exit.
     */
    public final void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


    /**
     * The offset is measured from the list's top padding, so it can be negative. For example, a
     * first child at top 40 with padding 16 saves 24.
     */
    public final void saveListPosition() {
        // Read current listView scroll position
        listIndex = videoList.getFirstVisiblePosition();
        View view = videoList.getChildAt(0);
        scrollTop = view != null ? view.getTop() - videoList.getPaddingTop() : 0;
        saveInt("index", listIndex);
        saveInt("top", scrollTop);
    }
    /**
     * The counter is bumped and saved before the dialog is built: a stored 11 becomes 12 and wraps
     * to 0, so a fresh install first shows "athkar1".
     */
    public final void showAthkarDialog() {
        if (++athkarCounter == 12) athkarCounter = 0;
        saveInt("athkar_counter", athkarCounter);

        try {
            // Layout, cancelability and size are set only when no dialog exists yet; a later call
            // reuses the existing dialog and only resets its texts and listeners.
            if (dialog == null) {
                dialog = new Dialog(MainActivity2.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.adhkar_dialog);
                dialog.setCancelable(true);
                CoordinatorLayout coordinatorLayout = findViewById(R.id.coordinatorLayout);
                Window window = dialog.getWindow();
                try {
                    // For example, a 1080 by 1920 layout gives an 864 by 768 dialog. The size is
                    // read when the dialog is first built, and any failure here exits the process.
                    int dialogWidth = (int) (coordinatorLayout.getWidth() * 0.8); // (int) is just to cast Double value to int
                    int dialogHeight = (int) (coordinatorLayout.getHeight() * 0.4);

                    window.setLayout(dialogWidth, dialogHeight);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } catch (Exception e) {
                    System.exit(0);
                }
            }

            TextView dialogMessage = dialog.getWindow().findViewById(R.id.exit_dialogMessage);
            TextView dialogTitle = dialog.getWindow().findViewById(R.id.exit_dialogTitle);
            dialogTitle.setText(getString(R.string.salam));
            // The resource name is "athkar" plus the counter, so every value from 0 to 11 needs a
            // matching string.
            String msg = getString(MainActivity2.this.getResources().getIdentifier(
                    "string/athkar" + athkarCounter, null, getPackageName())
            );

            dialogMessage.setText(msg);
            Button confirm = dialog.getWindow().findViewById(R.id.confirm);
            try {
                dialogTitle.setTypeface(fontTypeface);
                confirm.setTypeface(fontTypeface);
                confirm.setText(getString(R.string.exit));
            } catch (Exception ignored) {}
            // The confirm button's only job here is to exit.
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        System.exit(0);
                        dialog.dismiss();
                    } catch (Exception ignored) {
                        MainActivity2.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + MainActivity2.this.getPackageName())));
                        dialog.dismiss();
                        System.exit(0);
                    }
                }
            });
            // Cancelling, such as with the back key, exits too, so this dialog never returns the
            // user to the app.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    System.exit(0);
                }
            });
            dialog.show();
        } catch (Exception e) {
            // Any failure while building or showing the dialog still ends the exit path with
            // System.exit.
            System.exit(0);
        }
    }
    /**
     * Confirming persists the contacted flag, so handleExitCounter stops offering this dialog,
     * then opens the email screen and dismisses without exiting, so the app stays open. Cancel and
     * dismissal by cancelling both exit.
     */
    public final void showContactDialog() {
        try {
            if (dialog == null) {
                dialog = new Dialog(MainActivity2.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.exit_dialog);
                CoordinatorLayout coordinatorLayout = findViewById(R.id.coordinatorLayout);
                Window window = dialog.getWindow();
                try {
                    int dialogWidth = (int) (coordinatorLayout.getWidth() * 0.8); // (int) is just to cast Double value to int
                    int dialogHeight = (int) (coordinatorLayout.getHeight() * 0.4);

                    window.setLayout(dialogWidth, dialogHeight);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } catch (Exception e) {
                    System.exit(0);
                }
            }

            TextView dialogMessage = dialog.getWindow().findViewById(R.id.exit_dialogMessage);
            TextView dialogTitle = dialog.getWindow().findViewById(R.id.exit_dialogTitle);
            dialogTitle.setText(getString(R.string.contact));
            dialogMessage.setText(getString(R.string.contacting));
            Button confirm = dialog.getWindow().findViewById(R.id.confirm);
            Button cancel = dialog.getWindow().findViewById(R.id.cancel);
            try {
                dialogTitle.setTypeface(fontTypeface);
                confirm.setTypeface(fontTypeface);
                cancel.setTypeface(fontTypeface);
            } catch (Exception ignored) {}
            // Button texts are set outside the typeface try, so they are applied even when the
            // font is missing.
            confirm.setText(getString(R.string.send_email));
            cancel.setText(getString(R.string.exit));
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        contacted = true;
                        saveBoolean("contact_pressed", true);
                        Intent intent = new Intent(MainActivity2.this, Email.class);
                        startActivity(intent);
                        dialog.dismiss();
                    } catch (Exception e) {
                        System.exit(0);
                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    System.exit(0);
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    System.exit(0);
                }
            });
            dialog.show();
        } catch (Exception ignored) {
            System.exit(0);
        }

    }

    /**
     * Confirming saves rate_key before opening the store and exiting, so the prompt never appears
     * again; commit makes sure the flag is written before the process ends.
     */
    public final void showRateDialog() {
        try {
            if (dialog == null) {
                dialog = new Dialog(MainActivity2.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.rate_dialog);
                dialog.setCancelable(true);
                CoordinatorLayout coordinatorLayout = findViewById(R.id.coordinatorLayout);
                Window window = dialog.getWindow();
                try {
                    int dialogWidth = (int) (coordinatorLayout.getWidth() * 0.8); // (int) is just to cast Double value to int
                    int dialogHeight = (int) (coordinatorLayout.getHeight() * 0.4);

                    window.setLayout(dialogWidth, dialogHeight);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } catch (Exception e) {
                    System.exit(0);
                }
            }

            TextView dialogMessage = dialog.getWindow().findViewById(R.id.exit_dialogMessage);
            TextView dialogTitle = dialog.getWindow().findViewById(R.id.exit_dialogTitle);
            dialogTitle.setText(getString(R.string.rate));
            dialogMessage.setText(getString(R.string.rating));
            Button confirm = dialog.getWindow().findViewById(R.id.confirm);
            Button cancel = dialog.getWindow().findViewById(R.id.cancel);
            try {
                dialogTitle.setTypeface(fontTypeface);
                confirm.setTypeface(fontTypeface);
                cancel.setTypeface(fontTypeface);
            } catch (Exception ignored) {}
            confirm.setText(getString(R.string.rate));
            cancel.setText(getString(R.string.exit));
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        rated = true;
                        saveBoolean("rate_key", true);
                        openAppInMarket();
                        System.exit(0);
                        dialog.dismiss();
                    } catch (Exception e) {
                        // Reached if the store launch throws something other than a missing market
                        // handler; it retries with the web link and then exits.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        dialog.dismiss();
                        System.exit(0);
                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    System.exit(0);
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    System.exit(0);
                }
            });
            dialog.show();

        } catch (Exception ignored) {
            System.exit(0);
        }

    }

    /**
     * Confirming persists the shared flag, opens the share chooser and dismisses without exiting,
     * so the user stays in the app; cancel or any cancellation exits.
     */
    public final void showShareDialog() {
        try {
            if (dialog == null) {
                dialog = new Dialog(MainActivity2.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.exit_dialog);
                CoordinatorLayout coordinatorLayout = findViewById(R.id.coordinatorLayout);
                Window window = dialog.getWindow();
                try {
                    int dialogWidth = (int) (coordinatorLayout.getWidth() * 0.8); // (int) is just to cast Double value to int
                    int dialogHeight = (int) (coordinatorLayout.getHeight() * 0.4);

                    window.setLayout(dialogWidth, dialogHeight);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } catch (Exception e) {
                    System.exit(0);
                }
            }

            TextView dialogMessage = dialog.getWindow().findViewById(R.id.exit_dialogMessage);
            TextView dialogTitle = dialog.getWindow().findViewById(R.id.exit_dialogTitle);
            dialogTitle.setText(getString(R.string.App_Sharing));
            dialogMessage.setText(getString(R.string.shaing));
            Button confirm = dialog.getWindow().findViewById(R.id.confirm);
            Button cancel = dialog.getWindow().findViewById(R.id.cancel);
            try {
                dialogTitle.setTypeface(fontTypeface);
                confirm.setTypeface(fontTypeface);
                cancel.setTypeface(fontTypeface);
            } catch (Exception ignored) {}
            confirm.setText(getString(R.string.App_Sharing));
            cancel.setText(getString(R.string.exit));
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        shared = true;
                        saveBoolean("share_pressed", true);
                        shareApp();
                        dialog.dismiss();
                    } catch (Exception e) {
                        System.exit(0);
                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    System.exit(0);

                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    System.exit(0);
                }
            });
            dialog.show();
        } catch (Exception ignored) {
            System.exit(0);
        }

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press counts, not key auto-repeat; the event is still passed to the
        // superclass afterwards.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            handleExit();
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed before the superclass call.
        dismissDialog();
        super.onDestroy();
    }

    /**
     * Only forwards to the superclass; the list position is saved only on a list tap or on exit,
     * not here or in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
