/*
 * Tests the real bus sketch by posting key events and stepping its frames one at a time, then
 * checking the fields that each key or frame should change. Setup waits for the first frame and
 * then stops the draw loop, so frame() is the only way time moves forward. The press, arrow and
 * menu helpers build the same key events a window would send. endRound and ride set the round
 * timer close to a boundary, so a single frame makes the round end. Phases seen here are 0 title,
 * 1 menu, 2 ending, 3 missed, 4 stops screen, 6 story and 7 free play.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;

// Each test runs the real sketch in its own window, as main starts it. Frames are stepped one at
// a time with redraw(), and keys go in as the window hands them on.
public class BusTest {
	bus s;
	boolean exited;

	@BeforeEach
	void start() throws Exception {
		s = new bus() {
			// Records the exit in place of the default, so a test can check that the sketch asked
			// to leave.
			public void exitActual() { exited = true; }
		};
		PApplet.runSketch(new String[] { "bus" }, s);
		// The first frame shows setup has run; after noLoop, frames advance only through redraw in
		// frame().
		waitFor(() -> s.frameCount >= 1);
		s.noLoop();
		Thread.sleep(300);
	}

	@AfterEach
	void close() {
		s.exit();
		s.getSurface().setVisible(false);
	}

	void waitFor(BooleanSupplier done) throws Exception {
		// Polls up to 1000 times at 10 ms, about ten seconds, then fails the test.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean(), "timed out");
	}

	void frame() throws Exception {
		// Recording the count first means the wait ends only once a new frame has been drawn.
		int f = s.frameCount;
		s.redraw();
		waitFor(() -> s.frameCount > f);
	}

	void press(char key, int keyCode) {
		s.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, keyCode));
	}

	void arrow(int keyCode) {
		press((char) PConstants.CODED, keyCode);
	}

	void press(char key) {
		// Uses the upper-case letter as the key code, so 'a' gives 65.
		press(key, Character.toUpperCase(key));
	}

	/**
	 * With 0 down arrows this picks story mode (phase 6), and with 1 it picks free play (phase 7).
	 */
	void menu(int down) {
		press(' ');
		for (int i = 0; i < down; i++) {
			arrow(PConstants.DOWN);
		}
		press('\n');
	}

	// Lets the round end at -30 s.
	void endRound() throws Exception {
		// Just above -30, so the time one stepped frame takes carries the timer past the end.
		s.currentTimeRemaining = -29.99f;
		frame();
	}

	// Boards the bus while it stands, then ends the round.
	void ride() throws Exception {
		// -1 falls in the 0 to -10 s window where the bus stands; boarding then sets the timer to
		// -10.
		s.currentTimeRemaining = -1;
		press('a');
		endRound();
	}

	@Test
	void startsOnTheTitleWithLevelZero() {
		assertEquals(0, s.phase);
		assertEquals(300, s.width);
		assertEquals(300, s.height);
		assertEquals(10, s.stopsToGo);
		assertEquals(0, s.particles.length % 3);
		for (bus.Particle p : s.particles) {
			assertNotNull(p);
		}
		assertNotNull(s.jumpSnd);
		assertNotNull(s.busStart);
		assertEquals(300, s.back.width);
		assertEquals(300, s.level.width);
		assertEquals(300, s.end.width);
		assertEquals(300, s.perso[6].width);
		assertEquals(300, s.bus[2].width);
	}

	@Test
	void anyKeyLeavesTheTitleForTheMenu() {
		press('x');
		assertEquals(1, s.phase);
		assertEquals(0, s.curseur);
	}

	@Test
	void menuCursorWrapsTabSelectsNothingAndAKeyEntersStoryMode() {
		press('x');
		arrow(PConstants.DOWN);
		assertEquals(1, s.curseur);
		arrow(PConstants.DOWN);
		assertEquals(0, s.curseur);
		arrow(PConstants.UP);
		assertEquals(1, s.curseur);
		arrow(PConstants.UP);
		assertEquals(0, s.curseur);
		press(PConstants.TAB, PConstants.TAB);
		assertEquals(1, s.phase);
		press('\n');
		assertEquals(6, s.phase);
	}

	@Test
	void aKeyBoardsTheBusOnlyWhileItStands() throws Exception {
		menu(0);
		s.currentTimeRemaining = 5;
		press('a');
		assertFalse(s.iMOnMyWay);
		s.currentTimeRemaining = 0.01f;
		frame();
		press('a');
		assertTrue(s.iMOnMyWay);
		assertEquals(-10, s.currentTimeRemaining);
	}

	@Test
	void storyModeCountsTheStopsDownToTheEnding() throws Exception {
		menu(0);
		int wait = s.secondsToWait;
		for (int stop = 1; stop < 10; stop++) {
			ride();
			assertEquals(4, s.phase);
			assertEquals(10 - stop, s.stopsToGo);
			assertEquals(stop, s.levelNo);
			assertFalse(s.iMOnMyWay);
			// Each new wait is drawn between secondsToWait and four times it.
			assertTrue(s.currentTimeRemaining >= wait && s.currentTimeRemaining <= 4 * wait);
			press('a');
			assertEquals(6, s.phase);
		}
		ride();
		assertEquals(2, s.phase);
	}

	@Test
	void missingTheBusShowsTheMissedScreenAndAKeyLeaves() throws Exception {
		menu(0);
		endRound();
		assertEquals(3, s.phase);
		assertFalse(exited);
		press('a');
		assertTrue(exited);
	}

	@Test
	void freePlayMovesOnWithoutStopsScreenOrEnding() throws Exception {
		menu(1);
		assertEquals(7, s.phase);
		s.stopsToGo = 1;
		ride();
		assertEquals(7, s.phase);
		assertEquals(1, s.levelNo);
	}

	@Test
	void lowKeysJumpOtherKeysLookAroundAndNeitherRestartsDuringAJump() throws Exception {
		menu(0);
		s.currentTimeRemaining = 100;
		press(' ');
		// A jump starts at 3 and drops by one each frame; a key pressed while it is above 0
		// changes nothing.
		assertEquals(3, s.jump);
		frame();
		press(' ');
		press('a');
		assertEquals(2, s.jump);
		assertEquals(0, s.lookAroundYou);
		frame();
		frame();
		assertEquals(0, s.jump);
		press('a');
		assertEquals(12, s.lookAroundYou);
		assertFalse(s.iMOnMyWay);
	}

	@Test
	void busMovesTenPixelsASecondAndMirrorsWhenReversed() {
		// At 5 s the bus is at 5·10 = 50; from 0 to -10 s it stands at 0; at -20 s it is
		// (-20+10)·10 = -100.
		int[] at = { 50, 0, 0, -100 };
		float[] times = { 5, -0.5f, -9.5f, -20 };
		for (int r = 0; r < 2; r++) {
			s.reverseBus = r == 1;
			for (int i = 0; i < times.length; i++) {
				s.currentTimeRemaining = times[i];
				assertEquals(r == 1 ? -at[i] : at[i], s.busPosition());
			}
		}
	}

	@Test
	void particlesWrapInsideTheWindow() throws Exception {
		menu(0);
		// Levels may come without particles, so a level is reloaded until it has some.
		while (s.particles.length == 0) {
			s.loadLevel(s.levelNo);
		}
		s.currentTimeRemaining = 100;
		// one particle leaves by the top left corner, the other by the bottom right one
		for (int i = 0; i < 2; i++) {
			bus.Particle p = s.particles[i];
			// Particle 0 sits at 0.01 moving -50 and particle 1 at width-0.01 moving +50, so each
			// crosses an edge in one frame.
			p.x = i * (s.width - 0.02f) + 0.01f;
			p.y = i * (s.height - 0.02f) + 0.01f;
			p.dX = p.dY = i * 100 - 50;
		}
		frame();
		for (int i = 0; i < 2; i++) {
			bus.Particle p = s.particles[i];
			assertTrue(p.x >= 0 && p.x < s.width, "x " + p.x);
			assertTrue(p.y >= 0 && p.y < s.height, "y " + p.y);
		}
	}
}
