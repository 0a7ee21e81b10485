/*
 * Drives the core runtime under Robolectric. A DialogFragment host asks for permissions through
 * PermissionHelper and records which callback each answer reaches. A rationale dialog is followed
 * through an activity recreation to the settings screen. DefaultPoolExecutor's blocking execute is
 * checked for a value, for null on an exception and for nested calls. ActivityLifecycleCompat is
 * checked to deliver only its own activity's events and to drop its registration on destroy.
 * Permission answers are faked by taking the pending request intent from the activity's shadow and
 * feeding a result back.
 */
package com.ixtalor.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.ixtalor.SdkTestCase;
import com.ixtalor.core.lifecycle.ActivityLifecycleCallback;
import com.ixtalor.core.lifecycle.ActivityLifecycleCompat;
import com.ixtalor.core.permissions.PermissionCallbacks;
import com.ixtalor.core.permissions.PermissionHelper;
import com.ixtalor.core.permissions.RationaleDialogFragment;
import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.thread.DefaultPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The runtime that the screens and the account store rest on: a permission answer turned into
 * the granted or denied callback, the blocking pool call, and lifecycle events per activity.
 */
public class CoreRuntimeTest extends SdkTestCase {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    /** Asks and forwards the answer as PictureSelectorDialog and PermissionsPromptDialog do. */
    public static class Host extends DialogFragment implements PermissionCallbacks {
        /**
         * One line per callback, in call order; the tests compare the whole list at once.
         */
        final List<String> events = new ArrayList<>();

        /**
         * Requests only when something is missing, so an already granted set sends no request and
         * answer() would then find no pending intent to reply to.
         */
        void ask(int code, String... perms) {
            if (!PermissionHelper.hasPermissions(getActivity(), perms)) {
                PermissionHelper.requestPermissions(this, code, perms);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Hands the raw arrays to PermissionHelper; the asserts show it turns them into the
            // lists that reach the two callbacks below.
            PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }

        @Override
        public void onPermissionsGranted(int requestCode, List<String> perms) {
            events.add("granted " + requestCode + " " + perms);
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> perms) {
            // The permanent-denial check runs after the answer, so it sees the rationale flag as
            // the test set it for this round.
            events.add("denied " + requestCode + " " + perms
                    + (PermissionHelper.somePermissionPermanentlyDenied(this, perms) ? " for good" : ""));
        }
    }

    @Test
    public void permissionAnswerGrantsAllGrantsSomeOrIsDeniedForGood() {
        Host host = new Host();
        host.show(game.getFragmentManager(), "host");
        idle();
        // The activity shadow queues the request intents, and the package manager shadow decides
        // whether a rationale is due, which is what separates a plain denial from a permanent one.
        ShadowActivity system = shadowOf(game);
        ShadowPackageManager rationale = shadowOf(game.getPackageManager());

        host.ask(200, CAMERA);
        answer(system, PackageManager.PERMISSION_GRANTED);
        // Round 201, first try: WRITE is granted and READ is denied while its rationale is on, so
        // the expected list gets only a denial of READ, with no granted entry for WRITE and no
        // "for good".
        host.ask(201, WRITE, READ);
        rationale.setShouldShowRequestPermissionRationale(READ, true);
        answer(system, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        rationale.setShouldShowRequestPermissionRationale(READ, false);
        // Second try with the rationale off: both names are sent again, since answer() checks for
        // two names, and both denials end up marked for good.
        host.ask(201, WRITE, READ);
        answer(system, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);

        assertEquals(Arrays.asList(
                "granted 200 [" + CAMERA + "]",
                "denied 201 [" + READ + "]",
                "denied 201 [" + WRITE + ", " + READ + "] for good"), host.events);
    }

    @Test
    public void rationaleKeptThroughARotationStillOpensTheSettings() {
        Host host = new Host();
        host.show(game.getFragmentManager(), "host");
        idle();
        // The test expects this ask to leave a RationaleDialogFragment in the host's child
        // manager, which is found later by its simple class name.
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        host.ask(200, CAMERA);
        idle();

        // recreate destroys and rebuilds the activity, so the host and its child dialog must come
        // back from saved state and are looked up again by tag.
        Activity rotated = gameController.recreate().get();
        Fragment again = rotated.getFragmentManager().findFragmentByTag("host");
        DialogFragment rationale = (DialogFragment) again.getChildFragmentManager()
                .findFragmentByTag(RationaleDialogFragment.class.getSimpleName());
        ((AlertDialog) rationale.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button must start the app details settings screen from the rebuilt
        // activity, not the old one.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(rotated).getNextStartedActivity().getAction());
    }

    /** Plays the system's permission screen: answers the last request the activity sent out. */
    private static void answer(ShadowActivity system, int... results) {
        // Each call takes the oldest pending request, so every ask must be answered in the order
        // it was made.
        Intent request = system.getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The count of results must match the names requested, for example two for WRITE and READ.
        assertEquals(results.length, names.length);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Feeds the names and results back through the activity's result path; the Host's events
        // show they reach PermissionHelper.
        system.receiveResult(request, Activity.RESULT_OK, data);
    }

    @Test
    public void blockingCallGivesTheValueOrNullAndWorksFromAPoolTask() {
        register();
        DefaultPoolExecutor pool = ApplicationProvider.getDefaultPoolExecutor();
        assertEquals("token", pool.execute(() -> "token"));
        // A throwing callable is expected to give null rather than let the exception escape.
        assertNull(pool.execute(() -> {
            throw new IllegalStateException("数据库错误");
        }));
        // A pool task that reads the account store (ClientOssService) calls it again.
        assertEquals(Integer.valueOf(2), pool.execute(() -> pool.execute(() -> 1) + 1));
    }

    @Test
    public void lifecycleEventReachesOnlyTheCallbackOfItsActivity() throws Exception {
        List<String> seen = new ArrayList<>();
        // Reads Application's private callback list by reflection, so registrations can be counted
        // before and after.
        Field field = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        field.setAccessible(true);
        List<?> registered = (List<?>) field.get(game.getApplication());
        int before = registered.size();
        ActivityLifecycleCompat.register(game, new ActivityLifecycleCallback() {
            @Override
            public void onActivityPaused(Activity activity) {
                seen.add("paused " + (activity == game));
            }

            @Override
            public void onActivityResumed(Activity activity) {
                seen.add("resumed " + (activity == game));
            }
        });
        // A second activity's pause and resume must not reach the callback registered for game.
        Robolectric.buildActivity(Activity.class).setup().pause().resume();
        assertTrue(seen.isEmpty());
        gameController.pause().resume();
        assertEquals(Arrays.asList("paused true", "resumed true"), seen);
        // The destroyed activity's callback is no longer held by the Application.
        gameController.pause().stop().destroy();
        // Compares with the size taken before register, so a leftover registration would show up
        // as one extra entry.
        assertEquals(before, registered.size());
    }
}
