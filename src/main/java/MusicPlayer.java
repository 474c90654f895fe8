/*
 * Keeps prefetched MIDI players in tracks and plays one at a time through currentTrack. loadTracks
 * must run first, because playTrack returns early while tracks is null. releaseAll stops and frees
 * every slot.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

  //MIDI 背景音乐组件
  public final class MusicPlayer
  {
  
    public static MusicPlayer instance = new MusicPlayer();
   
    public Player[] tracks;      //MIDI播放器
    public Player   currentTrack;

    public MusicPlayer()
    { 
       // Each construction replaces the static instance, so it refers to the newest player.
       instance = this; 
    }

    public final void loadTracks(String[] filenames, int startID, int endID)
    {    
    	// Files are read from index 0 upward but stored at i + startID. For example, startID 2 and
    	// endID 3 put filenames[0] and [1] into slots 2 and 3, so endID must stay below
    	// filenames.length.
    	tracks = new Player[filenames.length];
    	for (int i = 0; i < endID - startID + 1; i++)
    	{
    		// A file that fails to load leaves its slot null, and loading goes on with the next
    		// file.
    		try
    		{
    			InputStream is = this.getClass().getResourceAsStream(filenames[i]);
    			tracks[i + startID] = Manager.createPlayer(is, "audio/midi");
    			tracks[i + startID].realize();  //MIDI播放开始之前载入内存的数据
    			tracks[i + startID].prefetch();
    			if (is != null)
    			{
    				is.close();   //关闭流
    			}	
    		}
    		catch (Exception e)
    		{
    		}
    	}
    }    
	
	private void releaseTrack(int trackIndex)
    {
       try{
           tracks[trackIndex].stop();
           tracks[trackIndex].deallocate();
           tracks[trackIndex].close();
           tracks[trackIndex] = null;
           System.gc();
          }
       catch (Exception releaseEx){}
    }
    public final void releaseAll()
    {
       for (int i = 0; i < tracks.length; i++)
       {
          releaseTrack(i); 
       }
   }
   public final void stopCurrent() 
	{ 
		try 
		{ 
			currentTrack.stop(); 	
		}  
		catch (Exception e) {} 
	}
    //loop=1: if the track is already playing, leave it running; otherwise restart it.
	//播放音乐 参数：音轨Index(从1开始)、模式
    public final synchronized void playTrack(int trackIndex, int loop) {
    	// trackIndex counts from 1, so track 1 plays tracks[0].
    	if (tracks == null) {    		//尚未载入音轨
            return;
        }
    	
       try{
    	 
           if (loop != 1)
           {
              stopCurrent();   //停止当前音乐的播放
              currentTrack = tracks[trackIndex - 1];
              currentTrack.start();
           }
           else
           {
              if (tracks[trackIndex - 1].getState() == Player.STARTED)	//已在播放则不重新开始
              { 
                 return; 
              }
              stopCurrent();
              currentTrack = tracks[trackIndex - 1];
              currentTrack.start();  //播放前先停止之前的音乐
           }
        }
       catch (Exception playEx){}
    } 
}
