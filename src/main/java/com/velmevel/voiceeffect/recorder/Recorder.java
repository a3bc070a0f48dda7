package com.velmevel.voiceeffect.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Класс записи звукового сигнала, передает собранные данные на анализ
 * 
 * Алгоритм внутренней работы:
 * - цикл записи (вызов вложенного класса RecRunnable) в bufferSize чанков и передача собранных данных 
 * в функцию анализа (стартует анализ - вызываем "вложенный класс" AnalizeRunnable), которая (в отдельном потоке)
 * вызывает метод analizeRecord объекта-обозревателя с данными для анализа. 
 * - время записи/анализа идет параллельно, однако обеспечивается отсутствие перекрытий 
 * (дождаться окончания предыдущего анализа, если он не окончен)
 *
 */
public class Recorder {

	/**
	 * Overwritten by createRecorder with the rate that actually initialized.
	 */
	public static int RECORDER_SAMPLERATE = 22050;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	
	private static int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final int BUFFER_LEN_IN_MILLISECONDS = 70;
	
	private AudioRecord _audioRecord = null;
	private int         _bufferSize = 0;
	
	// volatile: stop clears it on another thread, and the recording thread must see that
	private volatile boolean _isRecording = false;
	private Thread _recThread = null;
	
	//в отдельном потоке - отработка с последним записанным в отдельном потоке
	protected short [] _soundData = null;
	protected int      _soundDataSize = 0;
	protected Object _analizeSinch = new Object();
	protected Object _analizeNotify = new Object();
	private boolean _analizing = false;
	
	private RecListener	 _listener;
	
	public interface RecListener 
	{
		public int getAnalizeBufSize();
		public void initAnalizer(int sampleRate, int bitsPerSample);
		public void onRecorderReady(int sampleRate);
		public void analizeRecord(short [] data, int size);
	}

	public Recorder(Recorder.RecListener listener)
	{
		_listener = listener;
	}
	
	protected void init()
	{
		try
		{
			// Errors from the listener are ignored so recording can still start.
			_listener.initAnalizer(RECORDER_SAMPLERATE, RECORDER_AUDIO_ENCODING == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16);
		}catch(Throwable t){}
	}


	//в цикле - чтение -> передача данных в отдельном потоке для анализа
	protected void recordData()
	{
		// sData1 and sData2 alternate: the recorder writes one while the analysis thread reads the
		// other.
		short sDataRead[] = new short[_bufferSize];
		short sData1[] = new short[_bufferSize];
		short sData2[] = new short[_bufferSize];
		
		
		int analizeBufSize = _listener.getAnalizeBufSize();
		short sDataWr[] = sData1;
		
		while (_isRecording)
		{
			try
			{
			int toRead = _bufferSize;
			int readed = 0;
			
				while(toRead > 0 && _isRecording)
				{
					int readedNow = _audioRecord.read(sDataRead, 0, toRead);
					// an error code: the device gives no more data, so recording ends
					if (readedNow < 0)
						return;
					if (readedNow > 0)
						System.arraycopy(sDataRead, 0, sDataWr, readed, readedNow);
					readed += readedNow;
					toRead -= readedNow;
					// Once more than the analysis size has been gathered, hand the buffer off
					// early and start a fresh one.
					if (readed > analizeBufSize)
					{
						waitAnalize();
						_soundDataSize = readed;
						_soundData = sDataWr;
						// Handed on and swapped only after the previous analysis has ended, so
						// the buffer being read is never written.
						sDataWr = (sDataWr == sData1)?sData2:sData1;
						startAnalize();
						readed = 0;
						toRead = _bufferSize;
					}
				}
				
				// A full buffer is always handed off after the inner loop completes.
				waitAnalize();
				_soundDataSize = _bufferSize;
				_soundData = sDataWr;
				sDataWr = (sDataWr == sData1)?sData2:sData1;
				startAnalize();

			}catch(Throwable e){
				e.printStackTrace();
			}
		}
	}

	protected void analizeData()
	{
		synchronized (_analizeNotify)
		{
			try
			{
				// The flag is cleared even if the listener throws, so recording is never blocked
				// by a failed analysis.
				_listener.analizeRecord(_soundData, _soundDataSize);
			}catch(Throwable t){}
			_analizing = false;
			// Wakes the recording thread waiting in waitAnalize on the same monitor.
			_analizeNotify.notifyAll();
		}
	}

	
	protected class RecRunnable implements Runnable
	{
		@Override
		public void run() 
		{
			recordData();
		}
	}
	
	protected class AnalizeRunnable implements Runnable
	{
		@Override
		public void run() 
		{
			analizeData();
		}
	}
	
	
	protected class RecThread extends Thread 
	    {
	        public RecThread() 
	        {
	            super(new RecRunnable()); 
	        }
	    }
	
	protected class AnalizeThread extends Thread 
    {
        public AnalizeThread() 
        {
            super(new AnalizeRunnable()); 
        }
    }

	public void startRecording()
	{
		createRecorder();
		// no rate and encoding initialized: there is nothing to record from
		if (_audioRecord == null)
			return;
		init();
		_audioRecord.startRecording();
		_isRecording = true;
		
		_recThread = new RecThread();
		_recThread.start();
	}
	

	// перебираем частоту дискретизации и кодировку, пока запись не инициализируется
	private void createRecorder() 
	{
		// Rate and encoding pairs are tried in order until one initializes; after the last one the
		// method returns with _audioRecord null.
		int recStep = 0;
		while (true)
		{
			switch (recStep)
			{
				case 0:
					RECORDER_SAMPLERATE = 22050;
					RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
					break;
				case 1:
					RECORDER_SAMPLERATE = 44100;
					RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
					break;
				case 2:
					RECORDER_SAMPLERATE = 44100;
					RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
					break;
				case 3:
					RECORDER_SAMPLERATE = 32000;
					RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
					break;
				case 4:
					RECORDER_SAMPLERATE = 32000;
					RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
					break;
				case 5:
					RECORDER_SAMPLERATE = 22050;
					RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
					break;
				case 6:
					RECORDER_SAMPLERATE = 16000;
					RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
					break;
				case 7:
					RECORDER_SAMPLERATE = 16000;
					RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
					break;
				case 8:
					RECORDER_SAMPLERATE = 11025;
					RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
					break;
				case 9:
					RECORDER_SAMPLERATE = 11025;
					RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
					break;
				case 10:
					RECORDER_SAMPLERATE = 8000;
					RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
					break;
				case 11:
					RECORDER_SAMPLERATE = 8000;
					RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
					break;
				default:
					return;
			}

			try
			{
				// 70 ms of samples, e.g. 22050 * 70 / 1000 = 1543.
				_bufferSize = RECORDER_SAMPLERATE * BUFFER_LEN_IN_MILLISECONDS / 1000;
				int minBufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
					RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
				
				if (_bufferSize < minBufferSize)
					_bufferSize = minBufferSize * 2;
				
				// Advanced before the constructor so a throwing combination moves on to the next
				// one.
				recStep++;
				
				_audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
						RECORDER_SAMPLERATE, RECORDER_CHANNELS,
						RECORDER_AUDIO_ENCODING, _bufferSize);
				
				if (_audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
				{
					if (_listener != null)
					   _listener.onRecorderReady(RECORDER_SAMPLERATE);
					return;
				}
				_audioRecord.release();
				_audioRecord = null;

			}catch(Throwable t)
			{
			}
		}

	}
	
	private void stopRecording() 
	{
		// stops the recording activity
		if (_audioRecord == null)
			return;
			
		// Clearing the flag ends the recording loop and stops startAnalize from launching new
		// analysis; stop ends a read that waits, and the record is released only once the
		// recording thread has ended.
		_isRecording = false;
		_audioRecord.stop();
		try
		{
			_recThread.join();
		}catch(InterruptedException e)
		{
		}
		_audioRecord.release();
		_audioRecord = null;
	}

	public void stop()
	{
		stopRecording();
	}
	
	private void startAnalize()
	{
		waitAnalize();
		// Recording may have stopped while waiting; no new analysis is started then.
		if (!_isRecording)
			return;
		
		synchronized (_analizeSinch)
		{
			_analizing = true;
			new AnalizeThread().start();
		}
	}
	
	private void waitAnalize()
	{
		synchronized (_analizeNotify)
		{
			while(_analizing)
			{
				try
				{
					// The loop rechecks the flag after each timeout or wakeup.
					_analizeNotify.wait(2000);
				}catch(InterruptedException e)
				{
				}
			}
		}
	}
	
	private boolean isAnalizing()
	{
		synchronized (_analizeSinch)
		{
			return _analizing;
		}
	}
}
