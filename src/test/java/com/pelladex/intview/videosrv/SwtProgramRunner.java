package com.pelladex.intview.videosrv;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs a window program (whose constructor runs its own event loop and ends with System.exit) on the
 * test's own thread, as SWT wants, while a second thread plays the user. The exit is refused so the
 * test JVM lives on.
 */
public class SwtProgramRunner {

	public interface User { void use(SwtProgramRunner ui) throws Exception; }
	public interface Program { void run() throws Exception; }

	public Display display;
	public Thread uiThread;

	/** Runs c on the UI thread and gives its value; a window that does not answer in 30 s fails the test. */
	public <T> T ui(Callable<T> c) {
		AtomicReference<T> r = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Runnable run = () -> { try { r.set(c.call()); } catch (Throwable e) { failure.set(e); } };
		// On the UI thread the code runs directly: waiting there for asyncExec would never end.
		if (Thread.currentThread() == uiThread) {
			run.run();
		} else {
			java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
			// asyncExec with a latch, not syncExec, so the wait can stop after 30 s and report the
			// UI thread's stack.
			display.asyncExec(() -> { try { run.run(); } finally { done.countDown(); } });
			try {
				if (!done.await(30, java.util.concurrent.TimeUnit.SECONDS))
					throw new IllegalStateException("the window did not answer: " + Arrays.toString(uiThread.getStackTrace()));
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// A failure is thrown on the calling thread: unchecked ones as they are, checked ones
		// wrapped.
		if (failure.get() instanceof RuntimeException) throw (RuntimeException) failure.get();
		if (failure.get() instanceof Error) throw (Error) failure.get();
		if (failure.get() != null) throw new RuntimeException(failure.get());
		return r.get();
	}

	/** the display answers once its constructor has finished */
	boolean ready() {
		// syncExec returns only once the program's event loop is running; until then, or once the
		// display is disposed, it throws.
		try { display.syncExec(() -> { }); return true; } catch (Throwable t) { return false; }
	}

	public static void run(Program program, User user) throws Throwable {
		SwtProgramRunner runner = new SwtProgramRunner();
		runner.uiThread = Thread.currentThread();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Thread userThread = new Thread(() -> {
			try {
				// Polls up to 10 s (200 × 50 ms) for the display the program creates on uiThread,
				// then up to 5 s more until it answers.
				for (int i = 0; i < 200 && (runner.display = Display.findDisplay(runner.uiThread)) == null; i++) Thread.sleep(50);
				for (int i = 0; i < 100 && !runner.ready(); i++) Thread.sleep(50);
				user.use(runner);
			} catch (Throwable t) {
				failure.set(t);
			} finally {
				// Every shell is always disposed, so the program's loop ends and program.run
				// returns. This is retried up to 100 times, 50 ms apart.
				for (int i = 0; i < 100; i++) {
					try { runner.display.syncExec(() -> { for (Shell s : runner.display.getShells()) s.dispose(); }); break; }
					catch (Throwable t) { try { Thread.sleep(50); } catch (InterruptedException e) { } }
				}
			}
		});
		SecurityManager old = System.getSecurityManager();
		// Allows everything but exit, which throws a SecurityException reading "exit " and the
		// status. run tells such a refused exit apart by that text.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(java.security.Permission p) { }
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		userThread.start();
		// a program that neither ends nor answers would hold the whole test run: its JVM ends instead
		Thread watchdog = new Thread(() -> {
			try { Thread.sleep(180_000); } catch (InterruptedException e) { return; }
			Thread.getAllStackTraces().forEach((t, st) -> System.out.println(t + "\n\tat " + Arrays.toString(st).replace(", ", "\n\tat ")));
			System.out.flush();
			try { Thread.sleep(3000); } catch (InterruptedException e) { } // the test runner's channel takes it
			// Runtime.halt also asks the security manager's checkExit, so the refusing manager
			// must be replaced first or the halt would be refused too.
			System.setSecurityManager(old);
			Runtime.getRuntime().halt(3);
		});
		// A daemon thread does not keep the JVM alive, and it is interrupted once the run ends.
		watchdog.setDaemon(true);
		watchdog.start();
		try {
			program.run();
		} catch (Throwable t) {
			// A refused exit is the program's normal end, not a failure. compareAndSet keeps the
			// user thread's failure when there is one.
			if (!String.valueOf(t).contains("exit ")) failure.compareAndSet(null, t);
		} finally {
			// Waits up to 30 s for the user thread to finish after the program has returned.
			userThread.join(30000);
			watchdog.interrupt();
			System.setSecurityManager(old);
			Display d = Display.findDisplay(runner.uiThread);
			if (d != null && !d.isDisposed()) d.dispose();
		}
		if (failure.get() != null) throw failure.get();
	}
}
