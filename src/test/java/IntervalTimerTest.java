/*
 * Tests that build a fresh IntervalTimer on its own Stage before each test, find its controls by
 * their position in the scene graph, and press or move them on the JavaFX thread through fx().
 * Results are checked through the visible text and through the private timer and audioClip fields,
 * which are read by reflection. The toolkit is started once for the whole class, and each test
 * gets a new app and stage.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.media.AudioClip;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the program on the JavaFX thread and uses its controls as a user would.
public class IntervalTimerTest
{
	/**
	 * Unlike Runnable, this lets lambdas throw checked exceptions, so fx() can pass them back to
	 * the test thread.
	 */
	interface FxAction
	{
		void run() throws Exception;
	}
	
	private IntervalTimer app;
	private Stage stage;
	private Label label;
	private ListView<String> files;
	private Slider volume;
	private Slider delay;
	private Button start;
	
	@BeforeAll
	static void startToolkit()
	{
		// Keeps the toolkit running after a test's window closes; Platform.startup may only be
		// called once per JVM, hence the static @BeforeAll.
		Platform.setImplicitExit(false);
		Platform.startup(() -> {});
	}
	
	@BeforeEach
	@SuppressWarnings("unchecked")
	void open() throws Throwable
	{
		fx(() -> {
			app = new IntervalTimer();
			stage = new Stage();
			app.start(stage);
			// Controls are found by index: the root's first child is a Pane holding the label, the
			// list, an HBox with the volume and delay sliders, and an HBox with the start button,
			// so reordering the layout breaks these casts.
			List<Node> content = ((Pane) stage.getScene().getRoot().getChildrenUnmodifiable().get(0)).getChildren();
			label = (Label) content.get(0);
			files = (ListView<String>) content.get(1);
			volume = (Slider) ((HBox) content.get(2)).getChildren().get(0);
			delay = (Slider) ((HBox) content.get(2)).getChildren().get(1);
			start = (Button) ((HBox) content.get(3)).getChildren().get(0);
		});
	}
	
	@Test
	void startsWithTheBundledSounds()
	{
		assertEquals("Interval Timer", stage.getTitle());
		assertEquals(1, stage.getIcons().size());
		assertEquals(List.of("Coin", "Drop", "Swish", "Tap", "Tick"), files.getItems());
		assertEquals(0, files.getSelectionModel().getSelectedIndex());
		assertEquals("", label.getText());
		assertEquals("Start", start.getText());
	}
	
	@Test
	void startPlaysAtTheIntervalAndStopEnds() throws Throwable
	{
		fx(start::fire);
		assertEquals("Coin", label.getText());
		assertEquals("Stop", start.getText());
		assertTrue(timer().isRunning());
		// The default interval is 5000 ms, and a delay slider value of 2 later gives 2000, so the
		// slider is read in seconds.
		assertEquals(5000, timer().getDelay());
		assertPlaysAgain();
		
		fx(start::fire);
		assertFalse(timer().isRunning());
		assertFalse(clip().isPlaying());
		assertEquals("Start", start.getText());
	}
	
	@Test
	void choosingAnotherSoundStopsAndLoadsIt() throws Throwable
	{
		fx(() -> {
			start.fire();
			// The volume is set before the new selection so the test can check that the newly
			// loaded clip keeps the current volume.
			volume.setValue(0.2);
			files.getSelectionModel().select(1);
		});
		assertFalse(timer().isRunning());
		assertEquals("Start", start.getText());
		assertEquals("Drop", label.getText());
		assertEquals(0.2, clip().getVolume());
	}
	
	@Test
	void slidersSetVolumeAndInterval() throws Throwable
	{
		fx(() -> {
			start.fire();
			volume.setValue(0.3);
			delay.setValue(2);
		});
		assertEquals(0.3, clip().getVolume());
		assertEquals(2000, timer().getDelay());
		assertTrue(timer().isRunning());
		fx(start::fire);
	}
	
	@Test
	@SuppressWarnings("unchecked")
	void addedFilePlaysOrShowsAnError(@TempDir Path dir) throws Throwable
	{
		File good = dir.resolve("my tone.wav").toFile();
		Files.copy(getClass().getResourceAsStream("/Drop.wav"), good.toPath());
		File bad = dir.resolve("bad.wav").toFile();
		Files.writeString(bad.toPath(), "not audio");
		
		// what selectFile() does with the file the chooser returns
		ObservableList<String> list = (ObservableList<String>) field("list");
		Map<Integer, File> map = (Map<Integer, File>) field("openFileMap");
		fx(() -> {
			for(File f : new File[] { good, bad })
			{
				// The list shows the name without its extension, so "my tone.wav" is listed as "my
				// tone", and the map key is that item's index.
				list.add(f.getName().substring(0, f.getName().lastIndexOf('.')));
				map.put(list.size() - 1, f);
			}
			files.getSelectionModel().select("my tone");
			start.fire();
		});
		assertEquals("my tone", label.getText());
		assertPlaysAgain();
		
		String[] shown = new String[1];
		fx(() -> {
			// runs inside the alert's showAndWait
			Platform.runLater(() -> Window.getWindows().stream()
				.filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst()
				.ifPresent(w -> {
					DialogPane pane = (DialogPane) w.getScene().getRoot();
					shown[0] = pane.getHeaderText() + ": " + pane.getContentText();
					((Button) pane.lookupButton(ButtonType.OK)).fire();
				}));
			files.getSelectionModel().select("bad");
		});
		assertTrue(shown[0].startsWith("Open File Failed: "));
		assertTrue(shown[0].contains(bad.toURI().getPath()));
	}
	
	@Test
	void closingStopsTimerAndSound() throws Throwable
	{
		fx(start::fire);
		assertPlaysAgain();
		// Fires a close request rather than calling close(), so the stage's close-request handler
		// runs.
		fx(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
		assertFalse(timer().isRunning());
		assertFalse(clip().isPlaying());
	}
	
	private void fx(FxAction action) throws Throwable
	{
		// Waits at most 10 seconds. The cause of an ExecutionException is rethrown, so an
		// assertion failing on the FX thread is reported as itself.
		FutureTask<Void> task = new FutureTask<>(() -> {
			action.run();
			return null;
		});
		Platform.runLater(task);
		try
		{
			task.get(10, TimeUnit.SECONDS);
		}
		catch(ExecutionException e)
		{
			throw e.getCause();
		}
	}
	
	private Object field(String name) throws Exception
	{
		// Throws NoSuchFieldException if the field is renamed.
		Field f = IntervalTimer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(app);
	}
	
	private Timer timer() throws Exception
	{
		return (Timer) field("timer");
	}
	
	private AudioClip clip() throws Exception
	{
		return (AudioClip) field("audioClip");
	}
	
	// The null sound device plays faster than real time, so the running timer is stopped, the
	// loaded clip set to repeat until stopped, and the timer started again to play it.
	private void assertPlaysAgain() throws Throwable
	{
		fx(() -> {
			start.fire();
			clip().setCycleCount(AudioClip.INDEFINITE);
			start.fire();
		});
		// Polls up to 300 times at 10 ms, about three seconds, before failing.
		for(int i = 0; i < 300 && !clip().isPlaying(); i++)
			Thread.sleep(10);
		assertTrue(clip().isPlaying());
	}
}
