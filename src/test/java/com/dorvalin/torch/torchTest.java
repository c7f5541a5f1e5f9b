/*
 * Drives the torch activity under Robolectric and checks its switch, camera and wake lock. Each
 * test launches the activity, runs the main looper past the delay after which a worker thread
 * opens the camera, then taps the switch or moves the lifecycle. It reads the result through the
 * static camera field, the switch background and the latest wake lock. The controller and activity
 * fields are shared by the helpers, and close tears them down after each test. Two shadows replace
 * Camera: one whose open always throws, and one whose preview blocks until the test lets it go on.
 */
package com.dorvalin.torch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Intent;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;
import java.lang.reflect.Field;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class torchTest {

	/**
	 * Set by launch and null until a test launches, which close checks before tearing down.
	 */
	private ActivityController<torch> controller;
	private torch activity;

	/** A camera that can't be opened. */
	@Implements(Camera.class)
	public static class FailingCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("camera in use");
		}
	}

	/** A camera whose preview waits for the test and which, as on a device, can't be used once released. */
	@Implements(Camera.class)
	public static class HeldCamera extends ShadowCamera {
		/**
		 * Both start with no permits. The worker releases previewing once it is inside
		 * startPreview, and the test releases go to let it continue, so each side blocks until the
		 * other acts.
		 */
		static final Semaphore previewing = new Semaphore(0), go = new Semaphore(0);
		static HeldCamera last;
		static Thread worker;

		@Implementation
		protected void startPreview() {
			// Kept so the test can later check that this camera was released and can join the
			// thread that opened it.
			last = this;
			worker = Thread.currentThread();
			previewing.release();
			go.acquireUninterruptibly();
			// Checked only after the wait, so a release done by the activity while the preview was
			// blocked makes the call fail as it would on a device.
			if (isReleased())
				throw new RuntimeException("Camera is being used after Camera.release() was called");
			super.startPreview();
		}
	}

	private void launch(boolean smartWake) {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dorvalin.torch");
		// The smart_wake extra is added only when asked for; a plain launch carries none.
		if (smartWake)
			intent.putExtra("smart_wake", true);
		// setup takes the activity through create, start and resume before the test acts.
		controller = Robolectric.buildActivity(torch.class, intent).setup();
		activity = controller.get();
	}

	private static Camera camera() {
		try {
			Field f = torch.class.getDeclaredField("camera");
			f.setAccessible(true);
			// The field is static, hence get(null); a missing or inaccessible field becomes an
			// AssertionError that fails the test.
			return (Camera) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until done holds, for at most five seconds. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of a 10 ms sleep give the five seconds. Each round idles the main looper so
		// that work posted by the worker thread runs.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Waits for the worker thread to open the camera and start its preview. */
	private Camera opened() throws InterruptedException {
		// Requires both a stored camera and a started preview, so a camera that is set but not yet
		// previewing is not taken as ready.
		waitFor(() -> camera() != null && shadowOf(camera()).isPreviewing());
		Thread.sleep(50);  // lets the worker thread finish what follows the preview
		ShadowLooper.idleMainLooper();
		return camera();
	}

	private Camera started(boolean smartWake) throws InterruptedException {
		launch(smartWake);
		// Advances the clock by 400 ms and runs the tasks that fall due, reaching the delay before
		// the camera opens.
		idleMainLooper(400, TimeUnit.MILLISECONDS);
		return opened();
	}

	private boolean tap(int action, float x, float y) {
		// Down time and event time are both 0, and the meta state is 0.
		return activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private boolean tapSwitch() {
		return tap(MotionEvent.ACTION_DOWN, 160, 282);
	}

	private int shown() {
		// Yields the drawable resource the switch background was built from, which the tests
		// compare with off and on3.
		return shadowOf(activity.findViewById(R.id.off).getBackground()).getCreatedFromResId();
	}

	private boolean lit(Camera c) {
		return Camera.Parameters.FLASH_MODE_TORCH.equals(c.getParameters().getFlashMode());
	}

	private static boolean wakeLockHeld() {
		return ShadowPowerManager.getLatestWakeLock().isHeld();
	}

	@After
	public void close() {
		// A test that already destroyed the activity, as destroyReleasesCamera does, is not
		// destroyed a second time.
		if (controller != null && !activity.isDestroyed())
			controller.pause().stop().destroy();
	}

	@Test
	public void startShowsSwitchOffAndOpensCameraAfter400ms() throws Exception {
		launch(false);
		assertEquals(R.drawable.off, shown());
		idleMainLooper(300, TimeUnit.MILLISECONDS);
		Thread.sleep(50);
		// After 300 ms, and with 50 ms for the worker, the camera must still be unopened; the next
		// 100 ms reach the 400 ms mark.
		assertNull(camera());
		idleMainLooper(100, TimeUnit.MILLISECONDS);
		Camera c = opened();
		assertFalse(lit(c));  // a plain launch stays off
		assertFalse(wakeLockHeld());
	}

	@Test
	public void tapOnSwitchTogglesTorchAndWakeLock() throws Exception {
		Camera c = started(false);
		assertTrue(tapSwitch());
		assertTrue(lit(c));
		assertEquals(R.drawable.on3, shown());
		assertTrue(wakeLockHeld());
		tap(MotionEvent.ACTION_UP, 160, 282);  // the finger lifting changes nothing
		assertTrue(lit(c));
		assertTrue(tapSwitch());
		assertFalse(lit(c));
		assertEquals(R.drawable.off, shown());
		assertFalse(wakeLockHeld());
	}

	@Test
	public void cameraKeyAndTouchOffTheSwitchAreConsumed() throws Exception {
		Camera c = started(false);
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
		assertTrue(tap(MotionEvent.ACTION_DOWN, 160, 200));  // 82 px above the centre
		assertFalse(lit(c));
		assertEquals(R.drawable.off, shown());
	}

	@Test
	@Config(shadows = FailingCamera.class)
	public void cameraFailureToastsAndTapChangesNothing() throws Exception {
		launch(false);
		idleMainLooper(400, TimeUnit.MILLISECONDS);
		// The toast comes from the failed open, so the looper is idled until it is posted.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.camera_failed_promot), ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		tapSwitch();
		// The tap adds a second, short toast and leaves the switch off.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		assertEquals(R.drawable.off, shown());
		assertFalse(wakeLockHeld());
	}

	@Test
	public void pauseTurnsTorchOffAndResumeReopensCamera() throws Exception {
		Camera c = started(false);
		tapSwitch();
		controller.pause();
		assertFalse(lit(c));
		assertEquals(R.drawable.off, shown());
		assertFalse(wakeLockHeld());
		assertTrue(shadowOf(c).isReleased());
		controller.resume();
		idleMainLooper(450, TimeUnit.MILLISECONDS);
		Thread.sleep(50);
		// At 450 ms after resume nothing is open yet, while by 550 ms the camera is reopened.
		assertNull(camera());
		idleMainLooper(100, TimeUnit.MILLISECONDS);
		Camera again = opened();
		assertTrue(tapSwitch());
		assertTrue(lit(again));
	}

	@Test
	@Config(shadows = HeldCamera.class)
	public void pauseWhileCameraOpensReleasesItWithoutFailure() throws Exception {
		launch(false);
		idleMainLooper(400, TimeUnit.MILLISECONDS);
		// Waits up to five seconds for the worker to block inside startPreview. The pause then
		// lands while the open is still in progress.
		assertTrue(HeldCamera.previewing.tryAcquire(5, TimeUnit.SECONDS));
		controller.pause();
		HeldCamera.go.release();
		HeldCamera.worker.join(5000);
		ShadowLooper.idleMainLooper();
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(HeldCamera.last.isReleased());
		// Passes only if the late open neither toasted nor kept the camera.
		assertNull(camera());
	}

	@Test
	public void destroyReleasesCamera() throws Exception {
		Camera c = started(false);
		controller.destroy();
		assertTrue(shadowOf(c).isReleased());
		assertNull(camera());
	}

	@Test
	public void smartWakeLaunchTurnsTorchOnByItself() throws Exception {
		Camera c = started(true);
		// With smart_wake the torch is lit without any tap, and a tap then turns it off.
		assertTrue(lit(c));
		assertEquals(R.drawable.on3, shown());
		assertTrue(wakeLockHeld());
		assertTrue(tapSwitch());
		assertFalse(lit(c));
	}
}
