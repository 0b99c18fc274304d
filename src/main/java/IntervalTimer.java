/*
 * Replays a short sound clip over and over at an adjustable interval, in a JavaFX window. At
 * startup five bundled clips are listed, and more can be added with a file chooser. A map from
 * list position to File links each shown name to its file. Selecting an entry stops playback and
 * loads that file into the shared audioClip field. The Start/Stop button runs or halts a Swing
 * Timer that replays the clip on every tick, sliders set volume and delay, and closing the window
 * stops both.
 */
import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.AudioClip;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.swing.Timer;

public class IntervalTimer extends Application
{
	private AudioClip audioClip;
	private Timer timer;
	private ListView<String> fileList;
	private ObservableList<String> list;
	private Button btn;
	private Stage mainStage;
	
	/**
	 * Keys are positions in list; entries are only ever appended, so key i always belongs to list
	 * item i.
	 */
	private Map<Integer, File> openFileMap = new HashMap<>();
		
	public Scene createScene()
	{
		StackPane root = new StackPane();
		
		VBox content = new VBox();
		content.setAlignment(Pos.CENTER);
		content.setPadding(new Insets(5, 5, 5, 5));
		content.setSpacing(5);
		
		// top label
		Label fileName = new Label();
		fileName.setAlignment(Pos.CENTER);
		content.getChildren().add(fileName);
		
		// file list
		list = FXCollections.observableArrayList();
		// Must run after list is created, because it appends the bundled names to it.
		loadDefaultFile();

		fileList = new ListView<>();
		fileList.setItems(list);
		fileList.setMaxHeight(75);
		fileList.setPrefWidth(100);
		fileList.setPrefHeight(75);
		// This selection happens before cl is attached further down, so no clip is loaded at
		// startup; the first Start click loads it by calling cl directly.
		fileList.getSelectionModel().select(0);
		
		// additional operation button
		Button opButton = new Button("Add File");
		opButton.setOnAction(event -> selectFile());
		
		// sliders for volume and interval
		Slider volume = new Slider(0, 1, 0.5);
		volume.setMajorTickUnit(0.1);
		volume.setBlockIncrement(0.01);
		volume.setShowTickLabels(true);
		
		Slider timerDelay = new Slider(1, 10, 5);
		timerDelay.setMajorTickUnit(1);
		timerDelay.setBlockIncrement(0.5);
		timerDelay.setShowTickLabels(true);
		
		// start button and timer
		btn = new Button("Start");
		// The constructor's delay of 0 also becomes the initial delay, and setDelay leaves that
		// unchanged, so the first play fires right after start. Later plays follow the slider
		// value, by default 5 s giving 5000 ms.
		timer = new Timer(0, null);
		timer.setDelay((int)(timerDelay.getValue() * 1000));
		
		timer.addActionListener(e -> {
			// Stopping first makes each tick replay from the beginning, even when the clip is
			// longer than the interval.
			if(audioClip.isPlaying())
				audioClip.stop();
			audioClip.play();
		});
		
		root.getChildren().addAll(content);		

		// handler for file selection change
		ChangeListener<String> cl = 
			(observable, oldValue, newValue) -> {
				timer.stop();
				btn.setText("Start");
				if(audioClip != null)
					audioClip.stop();
				
				// Reads the selected index rather than newValue, so the listener also works when
				// the button handler calls it with all-null arguments.
				fileName.setText(list.get(fileList.getSelectionModel().getSelectedIndex()));
				
				File f = openFileMap.get(fileList.getSelectionModel().getSelectedIndex());
				try
				{
					System.out.println("isOp: " + f.toURI().isOpaque() + "\nisAbs: " + f.toURI().isAbsolute());
					
					// A resource packed in a jar has no plain file path, so it is loaded again by
					// its bare name through the class loader.
					if(f.toURI().getPath().contains(".jar!/"))
						// bundled resource inside a jar
						audioClip = new AudioClip(getClass().getClassLoader().getResource(f.getName()).toString());
					else
						audioClip = new AudioClip(f.toURI().toString());
					
					// A new clip takes the slider's current volume, because the volume listener
					// only updates a clip that already exists.
					audioClip.setVolume(volume.getValue());
				}
				catch( Exception e )
				{
					e.printStackTrace();
					// no clip from the earlier file may stay behind the new name
					audioClip = null;
					
					Alert a = new Alert(Alert.AlertType.ERROR);
					a.setHeaderText("Open File Failed");
					a.setContentText(String.format("Failed to open selected file:\n  %s\n", f.toURI().getPath()));
					a.showAndWait();
				}
				
				btn.requestFocus();
			};
		
		// event handler
		EventHandler<ActionEvent> handler = 
			event -> {
				// no clip loaded yet: load the currently selected file
				if(audioClip == null)
					cl.changed(null, null, null);
			
				if(event.getSource() == btn)
				{
					// The clip is stopped on every click, so pressing Stop also cuts off a clip
					// mid-play.
					if(audioClip != null)
					{
						if(audioClip.isPlaying())
							audioClip.stop();
					}
					
					// if timer is running at the time we clicked start/stop button
					if(timer.isRunning())
					{
						// stop timer exec and...
						timer.stop();
						btn.setText("Start");
					}
					else if(audioClip != null)
					{
						// timer is not running and a clip is loaded; start it
						timer.start();
						btn.setText("Stop");
					}
				}
			};
		btn.setOnAction(handler);
		fileList.getSelectionModel().selectedItemProperty().addListener(cl);
		
			volume.valueProperty().addListener((observable, oldValue, newValue) -> {
				if(audioClip != null)
					audioClip.setVolume(newValue.doubleValue());
			});
		timerDelay.valueProperty().addListener((observable, oldValue, newValue) -> {
			// For example, a slider value of 2.5 gives 2500 ms. restart applies the new delay at
			// once instead of after the tick already pending.
			timer.setDelay((int)(newValue.doubleValue() * 1000));
				if(timer.isRunning())
					timer.restart();
		});
		
		content.getChildren().add(fileList);
		
		HBox sliderBox = new HBox();
		sliderBox.setAlignment(Pos.CENTER_LEFT);
		sliderBox.getChildren().addAll(volume, timerDelay);
		sliderBox.setPadding(new Insets(5, 0, 5, 0));
		content.getChildren().add(sliderBox);
		
		// buttons
		HBox buttonBox = new HBox();
		buttonBox.setAlignment(Pos.CENTER);
		buttonBox.setSpacing(5);
		buttonBox.getChildren().addAll(btn, opButton);
		content.getChildren().add(buttonBox);
		
		return new Scene(root);
	}
	
	private void selectFile()
	{
		FileChooser fc = new FileChooser();
		fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Mp3 Audio File (.mp3)", "*.mp3"));
		fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Wave Audio File (.wav)", "*.wav"));
		FileChooser.ExtensionFilter d = new FileChooser.ExtensionFilter("Audio Files (.mp3, .wav)", "*.mp3", "*.wav");
		fc.getExtensionFilters().add(d);
		fc.setSelectedExtensionFilter(d);
		
		// mainStage, set in start, owns the dialog; null means the user cancelled.
		File f = fc.showOpenDialog(mainStage);
		if(f != null)
		{
			// save filename into list (excluding file extension)
			list.add(f.getName().substring(0, f.getName().lastIndexOf('.')));
			// add file to map
			openFileMap.put(list.size()-1, f);
		}
	}
	
	@Override
	public void start(Stage primaryStage) throws Exception
	{
		mainStage = primaryStage;
		
		primaryStage.getIcons().add(new Image("music.png"));
		primaryStage.setTitle("Interval Timer");
		primaryStage.setResizable(false);
		primaryStage.setScene(createScene());
		// Stops the timer so no further plays are triggered after the window closes.
		primaryStage.setOnCloseRequest(event -> {
			timer.stop();
			
			if(audioClip != null)
				audioClip.stop();
		});
		primaryStage.show();
	}

	private void loadDefaultFile() {
		String[] fileNames = new String[]
		{
			"Coin.mp3",
			"Drop.wav",
			"Swish.wav",
			"Tap.mp3",
			"Tick.mp3"
		};

		for(String name : fileNames)
		{
			// the resource URL's path is encoded, so it is decoded into a real file path
			File f = new File(URI.create(getClass().getClassLoader().getResource(name).getFile()).getPath());

			// Uses the same naming and indexing as files added later through selectFile.
			list.add(f.getName().substring(0, f.getName().lastIndexOf('.')));
			openFileMap.put(list.size() - 1, f);
		}
	}
}
