/*
 * Drives the app under Robolectric as a scripted user. run launches the screen through Host, then
 * hands each step of the steps property to step. step acts on views, menus, dialogs, permissions
 * or the lifecycle, and every step ends with host.settle. After the launch and after each step,
 * screen renders what is visible as text lines on standard output. The static toastsSeen and
 * answered carry state between calls, and row and pickContextItem supply the laid-out row and the
 * long-press menu that step needs.
 */
package com.veltevex.hitin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * The start: opens the player screen as a user tapping its icon would, then carries out the steps
 * given in -Dsteps (separated by ';') and prints what the screen shows after each. Steps:
 * tap N | hold N GROUP-OR-TITLE | play | pause | prev | next | shuffle | repeat | menu ITEM-ID |
 * seek M:SS | button positive|negative | cancel | allow | deny | revoke-settings | wait SECONDS |
 * rotate | leave | return | relaunch
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Toast count when the current step began; screen prints a toast only when the count has grown
     * past it. It is still 0 for the open screen, so a toast shown during launch is printed there.
     */
    private static int toastsSeen;
    /**
     * The permission request last replied to. Robolectric keeps returning the last request, so
     * this field stops one request from being answered twice.
     */
    private static ShadowActivity.PermissionsRequest answered;

    @Test
    public void run() throws Exception {
        Host host = new Host();
        Intent extras = new Intent();
        // An autoPlayTrack property becomes the AutoPlayTrack extra, for example -DautoPlayTrack=1
        // sets the extra to 1. A value that is not a number throws NumberFormatException.
        String autoPlay = System.getProperty("autoPlayTrack");
        if (autoPlay != null) {
            extras.putExtra("AutoPlayTrack", Integer.parseInt(autoPlay));
        }
        host.launch(extras);
        System.out.println(screen(host, "open"));
        // With no steps property the split yields one empty string, which the blank check skips,
        // so only the open screen is printed.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().length() > 0) {
                step(host, step.trim());
                System.out.println(screen(host, step.trim()));
            }
        }
    }

    static void step(Host host, String step) throws Exception {
        // Splits into at most three parts, so the last part of hold keeps its spaces: "hold 3 Some
        // Title" gives hold, 3 and "Some Title".
        String[] words = step.split("\\s+", 3);
        Audio525228 activity = host.activity();
        toastsSeen = ShadowToast.shownToastCount();
        // Drains the queue of started activities, so the started line that screen prints after
        // this step can only show an intent this step began.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            continue;
        }
        String verb = words[0];
        if (verb.equals("tap")) {
            row(host, Integer.parseInt(words[1])).performClick();
        } else if (verb.equals("hold")) {
            pickContextItem(activity, row(host, Integer.parseInt(words[1])), Integer.parseInt(words[1]), words[2]);
        } else if (verb.matches("play|pause|prev|next")) {
            // The verb doubles as the view's id name and is resolved at run time, so play clicks
            // the view with id play.
            activity.findViewById(activity.getResources().getIdentifier(verb, "id", activity.getPackageName())).performClick();
        } else if (verb.equals("shuffle") || verb.equals("repeat")) {
            activity.findViewById(verb.equals("shuffle") ? R.id.indicator_shuffle : R.id.indicator_repeat).performClick();
        } else if (verb.equals("menu")) {
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            int id = activity.getResources().getIdentifier(words[1], "id", activity.getPackageName());
            // A false return means the toolbar menu did not run the item, so the item with the
            // same id is passed to onOptionsItemSelected directly.
            if (!menu.performIdentifierAction(id, 0)) {
                activity.onOptionsItemSelected(menu.findItem(id));
            }
        } else if (verb.equals("seek")) {
            String[] time = words[1].split(":");
            // Converts minutes and seconds to milliseconds: seek 1:05 gives (1 * 60 + 5) * 1000 =
            // 65000.
            int millis = (Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1])) * 1000;
            // ProgressBar's private setProgressInternal is called with fromUser true and animate
            // false. The SeekBar then reports the change to its listener as a user drag, which
            // setProgress would not.
            Method drag = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
            drag.setAccessible(true);
            drag.invoke(activity.findViewById(R.id.seekbar), millis, true, false);
        } else if (verb.equals("button")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Any word other than positive presses the negative button. The latest dialog must be
            // a support AlertDialog, or the cast throws.
            int which = words[1].equals("positive") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else if (verb.equals("cancel")) {
            ShadowDialog.getLatestDialog().cancel();
        } else if (verb.equals("allow") || verb.equals("deny")) {
            answer(host, verb.equals("allow"));
        } else if (verb.equals("revoke-settings")) {
            Host.setCanWriteSettings(false);
        } else if (verb.equals("wait")) {
            // Converts seconds to milliseconds: wait 0.5 passes 500 to host.pass.
            host.pass((long) (Double.parseDouble(words[1]) * 1000));
        } else if (verb.equals("rotate")) {
            // Orientation 1 is portrait, so each rotate flips between land and port. The qualifier
            // is set before recreate so that the rebuilt activity uses it.
            RuntimeEnvironment.setQualifiers(activity.getResources().getConfiguration().orientation == 1 ? "+land" : "+port");
            host.controller.recreate();
        } else if (verb.equals("leave")) {
            // Leaving runs pause and then stop; return walks back through restart, start and
            // resume in the order Android uses.
            host.controller.pause().stop();
        } else if (verb.equals("return")) {
            host.controller.restart().start().resume();
        } else if (verb.equals("relaunch")) {
            // Ends the activity completely and launches again with no extras, so anything the new
            // screen shows has to come from state kept outside the old activity.
            host.controller.pause().stop().destroy();
            host.launch(null);
        } else {
            throw new IllegalArgumentException("Unknown step: " + step);
        }
        // Every step, whatever its verb, ends here before run prints the screen.
        host.settle();
    }

    /**
     * The row of track N on screen, laid out as the user sees it.
     */
    static View row(Host host, int position) {
        // Scrolling alone creates no views. The fixed 480 by 4000 measure and layout make the
        // RecyclerView bind the row at position; without them, findViewHolderForAdapterPosition
        // returns null.
        RecyclerView recycler = host.activity().recyclerView;
        recycler.scrollToPosition(position);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new IllegalArgumentException("No row " + position);
        }
        return holder.itemView;
    }

    /**
     * A long press builds the row's context menu; the user picks the item of that group (or
     * title). A cache action the menu does not list is picked as the launcher's own item.
     */
    static void pickContextItem(Activity activity, View row, int position, String choice) throws Exception {
        // ContextMenuBuilder is an internal Android class, so it is loaded by name and built with
        // the activity as its context; the row then fills it as a long press would.
        Constructor<?> builder = Class.forName("com.android.internal.view.menu.ContextMenuBuilder").getConstructor(Context.class);
        ContextMenu menu = (ContextMenu) builder.newInstance(activity);
        row.createContextMenu(menu);
        MenuItem picked = null;
        // Matches the group id written as digits, or the title ignoring case. The loop does not
        // stop at a match, so when several items match, the last one wins.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (String.valueOf(item.getGroupId()).equals(choice) || item.getTitle().toString().equalsIgnoreCase(choice)) {
                picked = item;
            }
        }
        // A numeric choice that the menu lacks becomes a new item with that group id and the row
        // position as its item id; for example, hold 3 7 adds an item to group 7 with id 3.
        if (picked == null && choice.matches("\\d+")) {
            picked = menu.add(Integer.parseInt(choice), position, 0, "group " + choice);
        }
        if (picked == null) {
            throw new IllegalArgumentException("No context item " + choice);
        }
        // Delivered through onMenuItemSelected with the context-menu feature, the same route a
        // real selection takes to the activity.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, picked);
    }

    /**
     * The user answers the pending permission request, or the write-settings screen.
     */
    static void answer(Host host, boolean allow) {
        Audio525228 activity = host.activity();
        ShadowActivity shadow = shadowOf(activity);
        // Takes the next startActivityForResult off the queue. A pending write-settings screen is
        // answered instead of any permission request. Its result is always RESULT_CANCELED, so
        // only the Host flag set here tells allow from deny.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        if (settings != null && "android.settings.action.MANAGE_WRITE_SETTINGS".equals(settings.intent.getAction())) {
            Host.setCanWriteSettings(allow);
            shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Fails when nothing was asked, or when the last request has already been answered.
        if (request == null || request == answered) {
            throw new IllegalStateException("No permission was asked for");
        }
        answered = request;
        // A new int array starts at 0, which is PERMISSION_GRANTED, so allow only has to grant
        // each permission to the app. deny writes -1, which is PERMISSION_DENIED, and makes the
        // package manager report that a rationale should be shown.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (allow) {
                shadowOf(host.app).grantPermissions(request.requestedPermissions[i]);
            } else {
                results[i] = -1;
                shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[i], true);
            }
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Builds the report line by line: the title, every row, the track line, the modes and the
     * refresh state, then the cached tracks. It adds a showing dialog, a new toast and a started
     * intent only when one is present.
     */
    static String screen(Host host, String step) {
        Audio525228 activity = host.activity();
        StringBuilder out = new StringBuilder("== " + step + "\n");
        out.append("title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        RecyclerView recycler = activity.recyclerView;
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each row gets a fresh holder bound at i, so every track is listed, not only the rows
            // the RecyclerView has laid out; an activated row is marked with >.
            PlaylistAdapter.TrackHolder holder = adapter.createViewHolder(recycler, 0);
            adapter.bindViewHolder(holder, i);
            out.append(holder.itemView.isActivated() ? "  > " : "    ").append(i).append(". ")
                    .append(((TextView) holder.itemView.findViewById(R.id.row_title)).getText()).append('\n');
        }
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        out.append("track: ").append(text(activity, R.id.track_title)).append("  [").append(text(activity, R.id.time_current))
                .append(" / ").append(text(activity, R.id.time_total)).append("]  seek ").append(seekBar.getProgress())
                .append('/').append(seekBar.getMax()).append("  ")
                .append(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "[pause]" : "[play]")
                .append(activity.findViewById(R.id.time_current).getVisibility() == View.VISIBLE ? "" : " (time hidden)")
                .append('\n');
        // Shuffle and repeat count as on when their tint equals the play button's tint. When
        // repeat is on, the drawable it was created from tells one from all.
        int primary = tint(activity, R.id.play);
        out.append("shuffle: ").append(tint(activity, R.id.indicator_shuffle) == primary ? "on" : "off")
                .append("  repeat: ").append(tint(activity, R.id.indicator_repeat) != primary ? "off"
                        : icon(activity, R.id.indicator_repeat) == R.drawable.ic_repeat_one_black_24dp ? "one" : "all");
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // The refresh item reads as refreshing while its action view is expanded.
        out.append(refresh != null && refresh.isActionViewExpanded() ? "  refreshing…" : "").append('\n');
        StringBuilder cached = new StringBuilder();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // For each track the cache service holds an item for, prints its index and state, and adds
        // kept when the service reports it as cached.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            String uri = adapter.playlist.getTrack(i).uri;
            if (cache.hasItem(uri)) {
                cached.append(' ').append(i).append(' ').append(cache.getItem(uri).state).append(cache.isCached(uri) ? " (kept)" : "");
            }
        }
        if (cached.length() > 0) {
            out.append("cache:").append(cached).append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog: ").append(texts(dialog.getWindow().getDecorView(), new StringBuilder())).append('\n');
        }
        // Prints a toast only if one was shown since toastsSeen was last set.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        // Peeking leaves the intent queued; the next step drains it.
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) {
            out.append("started: ").append(started.getAction()).append(' ').append(started.getType() != null ? started.getType() : "")
                    .append(started.getData() != null ? started.getData() : "")
                    .append(started.hasExtra(Intent.EXTRA_TEXT) ? " \"" + started.getStringExtra(Intent.EXTRA_TEXT) + "\"" : "")
                    .append('\n');
        }
        return out.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int tint(Activity activity, int id) {
        PorterDuffColorFilter filter = (PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter();
        // An image with no color filter gives 0.
        return filter != null ? filter.getColor() : 0;
    }

    private static int icon(Activity activity, int id) {
        // The resource id that Robolectric records as the drawable's source.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Collects the non-empty texts of visible views depth first, joined by " | ". A view that is
     * not visible hides its whole subtree.
     */
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
