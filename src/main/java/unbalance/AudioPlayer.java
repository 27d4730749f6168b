/*
 * Plays sound files from the app's snd/ assets and reports the end of playback to native code
 * through App.onStopSound with the handle m_cb. Completion takes three hops: onCompletion posts to
 * m_handler after 100 ms, onCompletionDelayed queues onto the main view's event queue, and
 * onCompletionQueued makes the native call. init must run before any completion arrives. release
 * sets m_cb to 0 first, so each hop drops out if the player is released while a notification is in
 * flight.
 */
package unbalance;

import android.media.MediaPlayer;
import android.os.Handler;

class AudioPlayer extends android.media.MediaPlayer implements android.media.MediaPlayer.OnCompletionListener
{
	static Handler m_handler;
	
	static void init()
	{
		m_handler = new Handler();
	}
	
	// プロパティ
	
	long m_cb;
	
	// コンストラクタ・デストラクタ

	AudioPlayer(long cb)
	{
		super();
		
		m_cb = cb;
		
		// On Android O and later the audio is tagged as game music through AudioAttributes; older
		// versions use STREAM_MUSIC.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
			setAudioAttributes(new android.media.AudioAttributes.Builder()
				.setUsage(android.media.AudioAttributes.USAGE_GAME)
				.setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
				.build()
			);
		else
			setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
		
		setOnCompletionListener(this);
	}

	@Override
	public void release()
	{
		m_cb = 0;
		super.release();
	}
	
	// メソッド
	
	boolean setData(String path)
	{
		try
		{
			// reset lets setData reuse a player that already had a source; prepare runs
			// synchronously, and any exception on the way makes it return false.
			reset();
			
			try (android.content.res.AssetFileDescriptor afd = Main.app().getAssets().openFd("snd/" + path))
			{
				setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			
			prepare();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	// 完了通知は少し遅らせてから描画スレッドへ回す
	@Override
	public void onCompletion(final MediaPlayer mp)
	{
		if (m_cb == 0) return;
		// Looping sounds never report completion.
		if (isLooping())
		{
			return;
		}
		
		m_handler.postDelayed(m_run = new Runnable()
		{
			@Override
			public void run()
			{
				onCompletionDelayed();
			}
		}, 100);
	}

	Runnable m_run;
	
	public void onCompletionDelayed()
	{
		if (m_cb == 0) return;
		m_run = new Runnable()
		{
			@Override
			public void run()
			{
				onCompletionQueued();
			}
		};
		Main.app().view().queueEvent(m_run);
	}
	
	public void onCompletionQueued()
	{
		if (m_cb == 0) return;
		
		App.onStopSound(m_cb);
	}
}
