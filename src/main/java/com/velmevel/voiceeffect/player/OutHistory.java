/*
 * Keeps a rolling history of about one second of 16-bit samples as ten chunks of 100 ms each.
 * fillBuffers copies incoming samples into the chunk at _fillIndex and moves on as each chunk
 * completes. When the last slot is passed, the oldest chunk is cleared and rotated to the end, so
 * the array stays ordered from oldest to newest. loadWorkBuf copies a window that starts at a
 * sample index across the chunks into one reused work buffer, which createWorkbuf must allocate
 * first.
 */
package com.velmevel.voiceeffect.player;

public class OutHistory
{
	private int _bufTimeLen = 100; // milliseconds per buffer
	private int _bufLen = 0;
	private HBuffer[] _buffers = new HBuffer[10]; // 10 buffers of _bufTimeLen each
	private int _fillIndex = 0;
	private int _readIndex = 0;

	/**
	 * Becomes true once filling reaches the tenth chunk, index 9; only clear resets it.
	 */
	public boolean _isFull = false;
	private short[] _workbuf = null;

	public OutHistory(int sampleRate)
	{
		// At 44100 Hz this gives 100 * 44100 / 1000 = 4410 samples per chunk. Multiplying first
		// avoids integer truncation: 44100 / 1000 would give 44, and so 4400.
		_bufLen = _bufTimeLen * sampleRate / 1000;
		_isFull = false;

		createBuffers();
	}

	private void createBuffers()
	{
		final int len = _buffers.length;
		for(int i = 0; i < len; i++)
			_buffers[i] = new HBuffer(_bufLen);
	}

	protected void clear()
	{
		final int len = _buffers.length;
		for(int i = 0; i < len; i++)
			_buffers[i].clear();

		_fillIndex = 0;
		_readIndex = 0;
		_isFull = false;
	}

	/**
	 * A partial chunk keeps its fill offset between calls. For example, 1000 samples into an empty
	 * chunk of 4410 leave _fillIndex unchanged, and the next call continues at offset 1000.
	 */
	protected void fillBuffers(short[] b_in, int len)
	{
		if(b_in == null)
			return;

		boolean needNext = true;
		HBuffer hbuf = _buffers[_fillIndex];

		int i = 0; // position in stream buf
		while(i < len)
		{
			// fill returns 0 once the chunk is complete, because the chunk then clears _isEmpty,
			// so this loop ends either there or when the input runs out.
			while(hbuf._isEmpty)
			{
				i += hbuf.fill(b_in, i, len);
				needNext = true;
				if(i >= len)
					break;
			}
			if(hbuf._isEmpty) // input used up
				break;

			if(needNext)
			{
				_fillIndex++;
				if(_isFull == false && _fillIndex > _buffers.length - 2)
					_isFull = true;
				if(_fillIndex >= _buffers.length)
				{
					// rotate: the oldest buffer is emptied and moves to the end
					_fillIndex = _buffers.length - 1;
					HBuffer b0 = _buffers[0];
					b0.clear();
					for(int j = 1; j < _buffers.length; j++)
						_buffers[j - 1] = _buffers[j];
					_buffers[_fillIndex] = b0;
				}
				hbuf = _buffers[_fillIndex];
				if(hbuf._isEmpty == false)
					break; // no more space cant fill it all
				else
					needNext = false;
			}
			needNext = true;
		}
	}

	public void createWorkbuf(int outputBufLen)
	{
		_workbuf = new short[outputBufLen];
		System.gc();
	}

	public boolean hasWorkBuffer()
	{
		if(_workbuf == null)
			return false;
		return true;
	}

	public short[] loadWorkBuf(int globalSampleIndex)
	{
		if(_workbuf == null)
			return null;

		// With chunks of 4410, index 5000 gives chunk 1 at offset 590. Indices of 44100 or more,
		// or negative ones, return null.
		int bufIndex = globalSampleIndex / _bufLen;
		if(bufIndex < 0)
			return null;
		if(bufIndex >= _buffers.length)
			return null;

		int i = globalSampleIndex - bufIndex * _bufLen; // offset inside the first buffer

		final int outLen = _workbuf.length;
		int j = 0;
		short[] sbuf = _buffers[bufIndex]._buf;

		while(j < outLen)
		{
			// Chunks that are not yet filled read as zeros, because clear zeroes them.
			_workbuf[j] = sbuf[i];
			i++;
			j++;
			if(i >= _bufLen)
			{
				bufIndex++;
				if(bufIndex >= _buffers.length)
					break;
				else
				{
					sbuf = _buffers[bufIndex]._buf;
					i = 0;
				}
			}
		}
		// A window that runs past the tenth chunk is padded with zeros. The same array is returned
		// on every call.
		while(j < outLen) // fill empty
		{
			_workbuf[j] = 0;
			j++;
		}

		return _workbuf;
	}

	public boolean isFull()
	{
		return _isFull;
	}

	/**
	 * One chunk with a cursor. _isEmpty means the chunk is still being filled; once it is
	 * complete, _offset is reset to 0 for reading.
	 */
	static class HBuffer
	{
		public short[] _buf = null;
		protected int _offset = 0;
		protected boolean _isEmpty = true;

		protected HBuffer(int bufLen)
		{
			if(bufLen < 0)
				bufLen = 1;
			_buf = new short[bufLen];
			_offset = 0;
			clear();
		}

		protected void clear()
		{
			if(_buf == null)
				return;
			for(int j = 0; j < _buf.length; j++)
				_buf[j] = 0;
			_offset = 0;
			_isEmpty = true;
		}

		/**
		 * Copies from b_in[start] up to len until the chunk is full and returns the count taken.
		 * For example, at offset 4000 of 4410 with 1000 samples available, it takes 410.
		 */
		protected int fill(short[] b_in, int start, int len)
		{
			if(_isEmpty == false)
				return 0;

			short[] b_out = _buf;
			if(b_in == null)
				return 0;

			int totalIn = 0;
			final int lenOut = b_out.length;

			while(_offset < lenOut && start < len)
			{
				b_out[_offset] = b_in[start];
				_offset++;
				totalIn++;
				start++;
			}

			if(_offset >= lenOut)
			{
				_isEmpty = false;
				_offset = 0;
			}
			return totalIn;
		}

		protected boolean hasNext()
		{
			if(_isEmpty)
				return false;
			return _offset < _buf.length;
		}

		/**
		 * Does not check hasNext; after the last sample, the chunk clears itself for refilling.
		 */
		protected short next()
		{
			short s = _buf[_offset];
			_offset++;
			if(_offset >= _buf.length)
				clear();
			return s;
		}
	}
}
