/*
 * Plays looping MIDI background music through one player at a time, and does nothing while music
 * is switched off.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
//Instance
	private Player player=null;
	private GameCanvas owner;
	private int currentTrack=-1;
//Constructors
	public MusicPlayer(GameCanvas parent){
		owner=parent;
	}
//Methods
	public final void stop(){
		if(player != null){
			try{
				player.stop();
			}catch (MediaException e){}
		}
	}

	public final void play(int n){
		if(!GameScreen.musicOn){
			return;
		}
		try{
			// Resumes the existing player when the same track is requested, or when -1 is
			// requested after a track was chosen; -1 with no track yet chooses track 1.
			if(n==currentTrack
					||n==-1){
				if(currentTrack!=-1){
					player.start();
					return;
				}
			}
			String fileName="";
			if(player!=null){
				player.stop();
				player.close();
			}
			if(n !=-1){
				currentTrack = n;
			}else{
				currentTrack = 1;
				n = currentTrack;
			}
			// Tracks 0 and 1 share a file; any other number leaves the name empty.
			switch(n){
				case 0:
					fileName="/01.mid";
					break;
				case 1:
					fileName="/01.mid";
					break;
				case 2:
					fileName="/02.mid";
					break;
			}
			final InputStream is = owner.midlet.getClass().getResourceAsStream(fileName);
			
			player=Manager.createPlayer(is, "audio/midi");
			if(player != null){
				player.setLoopCount(-1);
				player.realize();
				player.prefetch();
			}
			
			is.close();
			
			player.start();
		}catch(Exception ex){
		}
	}
}
