/*
 * Plays looping background music from menuTracks through one static Player shared by all
 * instances, and keeps a Player slot for each effect file in sfxTracks. playTrack stops any
 * running music before creating the next player. pause and setVolume act on both the music player
 * and the effect slots, while resume and close act on the music player alone. Failures are caught
 * and reported through Display2.soundError rather than thrown, and playerUpdate raises that flag
 * when the audio device returns after being lost while music was open.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Registered as the listener of each music player that playTrack creates.
 */
public final class SoundManager
  implements PlayerListener
{
  private static final String[] menuTracks = { "/data/sound/intro.mp3", "/data/sound/station.mp3" };
  private static final String[] sfxTracks = { "/data/sound/echolot.mp3", "/data/sound/traktor.mp3", "/data/sound/message.mp3", "/data/sound/gate.mp3", "/data/sound/alert.mp3", "/data/sound/harpoon.mp3", "/data/sound/explosion.mp3", "/data/sound/turbo.mp3", "/data/sound/water.mp3", "/data/sound/tiertot.mp3", "/data/sound/signal.mp3", "/data/sound/mine.mp3", "/data/sound/amb02.mp3", "/data/sound/amb03.mp3", "/data/sound/harpoon_hit.mp3", "/data/sound/beep.mp3" };

  /**
   * This array and trackVolumes hold one entry per sfxTracks file, in the same order.
   */
  private static final long[] trackDurations = { 1300L, 2500L, 1100L, 3000L, 1400L, 900L, 2800L, 3200L, 2800L, 1000L, 1000L, 300L, 1500L, 1500L, 150L, 90L };

  private static final short[] trackVolumes = { 0, 95, 100, 100, 100, 90, 100, 100, 0, 100, 100, 80, 80, 80, 90, 80 };

  public static final int[] trackIndexes = {
    0, 8, 12, 13 };
  /**
   * Number of effect tracks (sfxTracks), one player slot each.
   */
  public final int trackCount = sfxTracks.length;
  /**
   * Static, so every instance controls the same music player.
   */
  private static Player currentPlayer;
  public int volume = 100;
  private Player[] effectPlayers;
  private VolumeControl volumeControl;
  private boolean deviceLost = false;
  /**
   * Level captured by pause and restored by resume.
   */
  private int savedVolume;

  public SoundManager() {
    this.effectPlayers = new Player[sfxTracks.length];
  }

  /**
   * Players in state 0 (closed) are skipped, and volume records the level even when no player is
   * open.
   */
  public final void setVolume(int level) {
    if ((currentPlayer != null) && (currentPlayer.getState() != 0)) {
      this.volumeControl = ((VolumeControl)((Controllable)currentPlayer).getControl("VolumeControl"));
      this.volumeControl.setLevel(level);
    }
    if (this.effectPlayers != null) {
      for (int i = 0; i < this.effectPlayers.length; i++) {
        if ((this.effectPlayers[i] == null) || (this.effectPlayers[i].getState() == 0)) continue;
        this.volumeControl = ((VolumeControl)((Controllable)this.effectPlayers[i]).getControl("VolumeControl"));
        this.volumeControl.setLevel(level);
      }
    }
    this.volume = level;
  }

  public final void close()
  {
    if (currentPlayer != null) {
      if (currentPlayer.getState() != 0) {
        currentPlayer.deallocate();
      }
      currentPlayer.close();
      currentPlayer = null;
    }
    this.volumeControl = null;
  }

  public final boolean isPlaying() {
    if (!Display2.soundEnabled) return false;
    if (currentPlayer == null) return false;
    // 400 is Player.STARTED.
    return currentPlayer.getState() == 400;

  }
  
  public final void playTrack(int trackIndex)
  {
    if (!Display2.soundEnabled || !Display2.musicEnabled) return;

    stopPlayback();
    try {
      // A loop count of -1 repeats without end. The player is started before its level is set to
      // 40, and setMute has its own try so a failure there is not treated as a playback error.
      currentPlayer = Manager.createPlayer(getClass().getResourceAsStream(menuTracks[trackIndex]), "audio/mpeg");
      currentPlayer.addPlayerListener(this);
      currentPlayer.setLoopCount(-1);

      currentPlayer.start();

      Display2.currentTrack = trackIndex;

      VolumeControl control = ((VolumeControl)((Controllable)currentPlayer).getControl("VolumeControl"));
      control.setLevel(40);
      try {
    	  control.setMute(false);
      } catch (Exception e) {}       
      Display2.soundError = false;
    } catch (Exception e) {
      // On any failure the partly built player is released and dropped, so isPlaying then reports
      // false.
      Display2.soundError = true;
      if (currentPlayer != null) {
        currentPlayer.deallocate();
        currentPlayer.close();
      }
      currentPlayer = null;
    }
  }

  public final void pause()
  {
    try
    {
    	  try {
    		  // The level is saved before muting so resume can restore it; a failure while muting
    		  // is ignored and the players are still stopped.
    		  VolumeControl control = ((VolumeControl)((Controllable)currentPlayer).getControl("VolumeControl"));
    		  this.savedVolume = control.getLevel();
    		  control.setMute(true);	
        } catch (Exception e) {}
      
      currentPlayer.stop();
      for (int i = 0; i < this.effectPlayers.length; i++)
        if (this.effectPlayers[i] != null)
          this.effectPlayers[i].stop();
    }
    catch (Exception e)
    {
    }
  }

  public final void resume() {
    try {
      if (Display2.soundEnabled) {
    	    try {
    	        VolumeControl control = ((VolumeControl)((Controllable)currentPlayer).getControl("VolumeControl"));
    	    		control.setMute(false);
	    	        // A system alert sound plays between unmuting and restoring the saved level.
	    	        AlertType.ERROR.playSound(Display2.display);
	        		control.setLevel(this.savedVolume);
    	       
	        	} catch (Exception e) {}
      
	        currentPlayer.start();
      }
      // With sound disabled, resume only clears soundError.
      Display2.soundError = false;
    }
    catch (Exception e)
    {
      Display2.soundError = true;
      if (currentPlayer != null) {
            try {
            currentPlayer.deallocate();
            currentPlayer.close();
          }
          catch (Exception x)
          {
          }
      }
      currentPlayer = null;
    }
  }

  public final void stopPlayback() {
    try {
      // A player not yet closed (state 0), started or stopped by pause(), is stopped and closed;
      // a null player throws, and the exception is ignored.
      if (currentPlayer.getState() != 0) {
        currentPlayer.stop();
        currentPlayer.deallocate();
        currentPlayer.close();
      }
    }
    catch (Exception e) {
    }
  }

  public final void playerUpdate(Player plr, String event, Object obj) {
    // A loss is recorded only while a music player is open; the device's return then sets
    // soundError without touching the player.
    if ((event.compareTo("deviceUnavailable") == 0) && (currentPlayer != null) && (currentPlayer.getState() != 0)) {
      this.deviceLost = true;
    }
    if ((event.compareTo("deviceAvailable") == 0) && (this.deviceLost)) {
      this.deviceLost = false;
      Display2.soundError = true;
    }
  }
}
