/*
 * Plays looping MIDI background music through a single shared instance returned by getInstance.
 * playTrack is the main entry: it resumes the current track when asked for it again, and otherwise
 * closes the old player, opens the chosen file, sets the volume and starts it. The static volume
 * control and volumeLevel are shared with reapplyVolume, which scales the level by 25, and the
 * MIDI files are read as resources through the host's class. Media errors are swallowed, leaving
 * playback off rather than throwing.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {
   GameCanvas canvas;
   Player player = null;
   static MusicPlayer instance = null;
   static VolumeControl volume;
   static int volumeLevel;
   int currentTrack = -1;

   /**
    * Only the first call's canvas is used; later calls return the existing instance and ignore the
    * argument.
    */
   public static MusicPlayer getInstance(GameCanvas canvas) {
      if (instance == null) {
         instance = new MusicPlayer(canvas);
      }

      return instance;
   }

   /**
    * An unknown track leaves the name empty. When a player already exists, createPlayer returns it
    * unchanged, so the existing player is kept and prepared again.
    */
   public void preload(int track) {
      String fileName = "";
      switch(track) {
      case 0:
         fileName = "/mainmenu.mid";
         break;
      case 1:
         fileName = "/fight.mid";
         break;
      case 2:
         fileName = "/mainmenu.mid";
      }

      this.player = this.createPlayer(fileName);
      if (this.player != null) {
         this.player.setLoopCount(-1);

         try {
            this.player.realize();
            this.player.prefetch();
         } catch (MediaException e) {
            ;
         }
      }

   }

   /**
    * Returns null if the resource cannot be opened or the player cannot be created.
    */
   Player createPlayer(String fileName) {
      Player created = null;
      if (this.player == null) {
         try {
            InputStream inputStream = this.canvas.host.getClass().getResourceAsStream(fileName);
            created = Manager.createPlayer(inputStream, "audio/midi");
            inputStream.close();
         } catch (Exception e) {
            ;
         }

         return created;
      } else {
         return this.player;
      }
   }

   public MusicPlayer(GameCanvas canvas) {
      this.canvas = canvas;
   }

   public void play() {
      if (this.player != null) {
         try {
            this.player.start();
         } catch (MediaException e) {
            ;
         }
      }

   }

   /**
    * If stop throws, close and the reset to null are skipped and the player stays set.
    */
   public void stopPlayer() {
      if (this.player != null) {
         try {
            this.player.stop();
            this.player.close();
            this.player = null;
         } catch (MediaException e) {
            ;
         }
      }

   }

   /**
    * Track -1 means resume the current track, or start track 1 when none has been chosen yet.
    */
   public void playTrack(int track) {
      if (!GameScreen.musicEnabled) {
         return;
      }

      String fileName = "";
      InputStream inputStream = null;

      try {
         // Asking again for the current track with a live player just reapplies the volume and
         // restarts it, without reloading.
         if (this.currentTrack != -1 && (track == -1 || track == this.currentTrack) && this.player != null) {
            volume.setLevel(volumeLevel * 25);
            this.player.start();
            return;
         }

         this.stopPlayer();
         if (track != -1) {
            this.currentTrack = track;
         } else if (this.currentTrack == -1) {
            this.currentTrack = 1;
         }

         switch(this.currentTrack) {
         case 0:
            fileName = "/01.mid";
            break;
         case 1:
            fileName = "/01.mid";
            break;
         case 2:
            fileName = "/02.mid";
         }

         inputStream = this.canvas.host.getClass().getResourceAsStream(fileName);
         this.player = Manager.createPlayer(inputStream, "audio/midi");
         if (this.player != null) {
            this.player.setLoopCount(-1);
            this.player.realize();
            this.player.prefetch();
            // The control is kept in a static field so later volume changes reach whichever player
            // is current.
            volume = (VolumeControl)this.player.getControl("VolumeControl");
         }

         // volumeLevel is multiplied by 25, so levels 0 to 4 map to 0, 25, 50, 75 and 100 on the
         // control's scale.
         volume.setLevel(volumeLevel * 25);
         this.player.start();
      } catch (Exception e) {
         ;
      } finally {
         // The stream is closed here on both the success path and the failure path.
         try {
            if (inputStream != null) {
               inputStream.close();
            }
         } catch (IOException e) {
            ;
         }
      }
   }

   /**
    * Stops and restarts the current player around the level change so a new volumeLevel takes
    * effect at once.
    */
   void reapplyVolume() {
      if (this.player != null) {
         try {
            this.player.stop();
            volume.setLevel(volumeLevel * 25);
            this.player.start();
         } catch (MediaException e) {
            ;
         }
      }

   }
}
