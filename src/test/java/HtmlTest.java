/*
 * Runs Html.main on its own thread, picks out the Html frame once it is displayable, and waits for
 * the pane to end with the ">" prompt before each test. Input goes in by setting the input box
 * text with a trailing newline, and output is read back as the whole pane document. Tests cover
 * moving, taking and dropping, the box, parser replies, command lists, quitting, and saving and
 * restoring. After each test the thread is interrupted and the window disposed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;

import javax.swing.text.Document;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Plays the game in the real Html window: types lines into its input box and reads its pane.
public class HtmlTest {
	/**
	 * JUnit makes a new instance per test, so each test starts its own game thread, which stop
	 * interrupts and quitStops joins.
	 */
	Thread game = new Thread(() -> Html.main(null));
	Html html;
	String start;

	@Before
	public void start() throws Exception {
		game.start();
		// Polls every 9 ms; a frame from an earlier test has been disposed, so the isDisplayable
		// check skips it.
		while(html == null) {
			Thread.sleep(9);
			for(Frame frame : Frame.getFrames()) if(frame instanceof Html && frame.isDisplayable()) html = (Html)frame;
		}
		while(!text().endsWith(">")) Thread.sleep(9);
		// Lets output settle after the prompt appears, so start holds the whole opening text.
		Thread.sleep(99);
		start = text();
	}

	@After
	public void stop() {
		game.interrupt();
		html.dispose();
	}

	String text() throws Exception {
		Document document = html.pane.getDocument();
		return document.getText(0, document.getLength());
	}

	// Types the line with Enter and returns what the pane shows after it.
	String say(String line) throws Exception {
		// The wait below never ends if the line leaves the pane unchanged.
		String before = text();
		html.input.setText(line + "\n");
		while(text().equals(before)) Thread.sleep(9);
		// The first change may be only part of the reply, so this pause lets the rest arrive; the
		// result begins with the echoed line, as in " north".
		Thread.sleep(99);
		return text().substring(before.length());
	}

	@Test
	public void startShowsTheHall() {
		assertEquals("Cottage - Hall", html.getTitle());
		assertTrue(start, start.endsWith(" Hall A quiet hall with a door to the north. You see a brass lamp You see a wooden box >"));
	}

	@Test
	public void movesFollowTheExits() throws Exception {
		assertTrue(say("north").contains(" north Garden A small garden. The hall lies to the south. You see a small key >"));
		assertEquals("Cottage - Garden", html.getTitle());
		assertTrue(say("n").contains("You can't go that way."));
		assertTrue(say("s").contains("Hall"));
		assertEquals("Cottage - Hall", html.getTitle());
	}

	@Test
	public void takeDropAndInventory() throws Exception {
		assertTrue(say("i").contains("You are carrying: nothing."));
		assertTrue(say("get the lamp").contains("Taken."));
		assertTrue(say("take lamp").contains("You can't see that here."));
		assertTrue(say("inventory").contains("You are carrying: a brass lamp >"));
		assertTrue(say("drop lamp").contains("Dropped."));
		assertTrue(say("drop lamp").contains("You don't have that."));
		assertTrue(say("look").contains("You see a brass lamp"));
	}

	@Test
	public void putInTheBoxAndTakeBack() throws Exception {
		assertTrue(say("put lamp in box").contains("You don't have that."));
		say("take lamp");
		assertTrue(say("put lamp into lamp").contains("You can't see that here."));
		assertTrue(say("put lamp in box").contains("Done."));
		assertTrue(say("l").contains("You see a wooden box In the box: a brass lamp >"));
		say("take box");
		assertTrue(say("take lamp").contains("You can't see that here."));
		say("drop box");
		assertTrue(say("take lamp").contains("Taken."));
	}

	@Test
	public void parserReplies() throws Exception {
		assertTrue(say("").contains("I beg your pardon?"));
		assertTrue(say("take lamq").contains("I don't know the word \"lamq\"."));
		assertTrue(say("oops lamp").contains("Taken."));
		assertTrue(say("take brass key").contains("There is no brass key here."));
	}

	@Test
	public void commaListAndChain() throws Exception {
		// Compared exactly: a comma list gives one reply per item and a single prompt.
		assertTrue(say("take lamp, box").equals(" take lamp, box Taken. Taken. >"));
		// Each command of the chain runs in order; ".*" stands for the garden description.
		assertTrue(say("drop box. n. i").matches(" drop box. n. i Dropped. Garden .* small key You are carrying: a brass lamp >"));
	}

	@Test
	public void quitStops() throws Exception {
		// Typed without say, since the test waits for the thread to end rather than for new text,
		// for up to 9 seconds.
		html.input.setText("quit\n");
		game.join(9000);
		assertFalse(game.isAlive());
	}

	@Test
	public void saveAndRestore() throws Exception {
		assertTrue(say("take lamp").contains("Taken."));
		assertTrue(say("save").contains("File name?"));
		assertTrue(say("game").contains("Saved."));
		say("drop lamp. n. take key");
		say("restore");
		assertTrue(say("game").contains("Hall"));
		assertEquals("Cottage - Hall", html.getTitle());
		assertTrue(say("i").contains("You are carrying: a brass lamp >"));
		say("restore");
		assertTrue(say("none").contains("Failed."));
		say("save");
		assertTrue(say("none/game").contains("Failed."));
		// The save file appears as "game " with a trailing space; the delete also checks that it
		// exists.
		assertTrue(new File("game ").delete());
	}
}
