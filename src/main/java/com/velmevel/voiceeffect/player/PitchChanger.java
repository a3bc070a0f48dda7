/*
 * Shifts the pitch of interleaved stereo audio (even indices left, odd right) in place, one block
 * per call. Each call adds the block to a history array and reads frames from it at a step called
 * speed into one of two alternating work-buffer pairs. When a grain is complete, it is crossfaded
 * with the previous grain and halfLen frames are written to _resultBuf. Output that runs past the
 * block is carried to the next call through _oldResultOffset, and a pitch from setPitch waits for
 * the next grain boundary. set must run before processing (the constructor calls it);
 * changePitch3Bufs also interpolates, splices at turning points of the waveform, and adds a
 * feedback stage and a low pass.
 */
package com.velmevel.voiceeffect.player;

public class PitchChanger
{
    /**
     * Holds result samples as interleaved doubles. set sizes it to the block plus two grains, so a
     * grain started just below bufLen still fits; the part past bufLen is carried into the next
     * call.
     */
    private double [] _resultBuf = null;
    /**
     * Active pitch setting, which decides speed. It is replaced only at a grain boundary, from
     * _newChange.
     */
    private double _change = -0.6652;
    private double _maxVal = 0;

    /**
     * Gain on the unprocessed input in the final mix. With the default 0, only the processed
     * signal is heard.
     */
    double _dry = 0;
    /**
     * Gain on the pitch-shifted signal.
     */
    double _efx = 1;
    private int _bufLen = 0;
    /**
     * Each grain writes this many doubles of result (halfLen frames times two channels). It is
     * also the frame capacity of each work buffer.
     */
    private int _maxLen = 2000;
    private int _halfLen = 1000;
    /**
     * The two buffer pairs take turns: one receives the grain being built, and the other keeps the
     * previous grain for the crossfade.
     */
    private double [] _buffer1L = null;
    private double [] _buffer2L = null;
    private double [] _buffer1R = null;
    private double [] _buffer2R = null;
    /**
     * Input history as interleaved doubles. Blocks are appended at _historyOffset and read from
     * _historyWorkOffset.
     */
    private double [] _history = null;
    private int _historyOffset = 0;
    private int _historyWorkOffset = 0;
    /**
     * Next frame to write in the current work buffer. It survives across calls, so one grain can
     * span several blocks.
     */
    private int _fillOffset = 0;
    /**
     * Value 1 means buffer2 is being filled and buffer1 holds the previous grain; value 0 means
     * the reverse.
     */
    private int _workBuf = 1;
    private int _resultSamples = 0;
    /**
     * Fractional read position carried between calls. After the outer loop it is always in [0, 1).
     */
    double _d = 0;
    /**
     * Number of result doubles already produced beyond the previous block; the next call starts
     * writing there.
     */
    int _oldResultOffset = 0;
    /**
     * The pitch setting from setPitch is held here until the next grain boundary.
     */
    double _newChange = 0;
    boolean _mustApplyChange = false;

    /**
     * Holds twice the sum of the four values in _bufLowCutL; the right channel has its own sum and
     * offset.
     */
    double _lowPassSumL = 0;
    int _lowPassOffsetL = 0;
    double _lowPassSumR = 0;
    int _lowPassOffsetR = 0;
    /**
     * Previous outputs of the two feedback stages, kept per channel.
     */
    double _lampVL1 = 0;
    double _lampVR1 = 0;
    double _lampVL2 = 0;
    double _lampVR2 = 0;
    double _lampVL3 = 0;
    double _lampVR3 = 0;

    /**
     * The last four mixed values per channel, used as a ring buffer by the moving average.
     */
    double [] _bufLowCutL = new double[4];
    double [] _bufLowCutR = new double[4];

    PitchChanger(int bufLen)
    {
        set(bufLen);
    }

    /**
     * Clamps the value to [-1, 1] and only marks it as pending. For example, setPitch(1.5) stores
     * 1, which later gives speed 2.
     */
    void setPitch(double val)
    {
        _newChange = val;
        if(val>1)
            _newChange = 1;
        if(val<-1)
            _newChange = -1;
        _mustApplyChange = true;
    }

    /**
     * Returns the active value, which lags setPitch until a grain completes.
     */
    double getPitch()
    {
        return _change;
    }

    /**
     * Sizes the buffers for blocks of bufLen doubles and resets the history and grain positions.
     * The pitch, mix gains, feedback state and low-pass state are left unchanged.
     */
    void set(int bufLen)
    {
        _bufLen = bufLen;
        _resultBuf = new double[bufLen+(_maxLen*2)];
        _halfLen = _maxLen/2;
        _buffer1L = new double[_maxLen];
        _buffer2L = new double[_maxLen];
        _buffer1R = new double[_maxLen];
        _buffer2R = new double[_maxLen];
        // The history holds 10000 doubles, so a block passed to the process methods must not be
        // longer than that.
        _history = new double[10000];
        _historyOffset = 0;
        _historyWorkOffset = 0;
        _workBuf = 1;
        _fillOffset = 0;
        _resultSamples = 0;
        _d = 0;
        _oldResultOffset = 0;
    }

    /**
     * Processes bufLen interleaved doubles without interpolation between input frames. bufLen
     * should not exceed the length given to set, or _resultBuf can overflow.
     */
    void changePitch2Bufs(double [] samples, int bufLen)
    {
        int i;
        // If the new block would not fit, history is shifted left so the block ends exactly at the
        // array end. For example, offset 9500 and bufLen 1024 give newOff 524, and the offset
        // becomes 8976 before the append.
        if((_historyOffset+bufLen)>_history.length)
        {
            int newOff = _historyOffset+bufLen-_history.length;
            for( i = newOff; i < _history.length; i++)
            {
                _history[i - newOff] = _history[i];
            }
            _historyOffset = _historyOffset - newOff;
            _historyWorkOffset = _historyWorkOffset - newOff;
        }
        for(i = 0; i<bufLen; i++)
            {
                _history[_historyOffset+i]=samples[i];
            }
        _historyOffset+=(bufLen);

        double [] workBufL = null;
        double [] bufWrkL = null;
        double [] workBufR = null;
        double [] bufWrkR = null;

        // Selects the current pair (new grain) and the other pair (previous grain) from _workBuf,
        // which persists between calls.
        if(_workBuf == 1)
        {
            workBufL = _buffer2L;
            bufWrkL = _buffer1L;
            workBufR = _buffer2R;
            bufWrkR = _buffer1R;

        }
        else
        {
            workBufL = _buffer1L;
            bufWrkL = _buffer2L;
            workBufR = _buffer1R;
            bufWrkR = _buffer2R;
        }


        // Maps the setting to a read step in frames. The default -0.6652 gives 1/1.6652 ≈ 0.6005,
        // 0 gives 1, and 1 gives 1/(1-0.5) = 2, so the clamped range yields speeds from 0.5 to 2.
        double speed = 1.0/(1.0-(_change>0?_change*0.5:_change) );
        // Writing starts after the output carried over from the last call.
        int fillRes = _oldResultOffset;
        int newOffset = 0;
        boolean phaseChanged = false;

        double d1Off = _d;

        // Grains are produced until the result covers the whole block.
        while(fillRes < bufLen)
        {
            // Reads frames until the read position passes the number of frames in one block.
            while (d1Off < (double) bufLen/2)
            {
                // Converts the frame position to the index of its left sample in doubles.
                i = 2 * (int) d1Off;

                // the weight (d1Off-d1Off) is always zero, so the sample at i is taken as is
                double mixVal = _history[_historyWorkOffset + i];
                double nextVal = mixVal;
                // The neighbour checks compare against bufLen, not against how much history is
                // filled.
                if ((i+2) < bufLen)
                {
                    nextVal = _history[_historyWorkOffset+i+2];
                }
                workBufL[_fillOffset]=mixVal+(nextVal-mixVal)*(d1Off-d1Off);
                // If the right sample index is out of range, the left value is reused for the
                // right channel.
                if ((i+1) < bufLen)
                {
                    mixVal = _history[_historyWorkOffset+i+1];
                }
                nextVal = mixVal;
                if ((i+3) < bufLen)
                {
                    nextVal = _history[_historyWorkOffset+i+3];
                }
                workBufR[_fillOffset]=mixVal+(nextVal-mixVal)*(d1Off-d1Off);
                _fillOffset++;
                d1Off = d1Off + speed;
                // The grain ends once about halfLen input frames have been consumed. At speed 2
                // that is 500 frames, at speed 0.6005 it is 1666 frames, and _maxLen caps it at
                // 2000.
                if((_fillOffset*speed)>= _halfLen ||
                        _fillOffset >= _maxLen)
                {
                    // The crossfade lasts at most 300 frames.
                    int maxMix = 300;
                    double mixStep = 0;
                    if(speed>1.0)
                    {
                        // For speed above 1 the grain is short by diff frames. At speed 2,
                        // 1000-500 gives diff 500.
                        int diff = _halfLen-_fillOffset;
                        if(diff <= maxMix)
                            maxMix = diff;
                        // The increment makes mixStep 1/(maxMix+1). At diff 500 that is 1/301, so
                        // roughly the first 300 frames are blended.
                        maxMix++;
                        mixStep = 1.0/maxMix;

                        // move the new part right to make room for the crossfade with the previous buffer
                        if(diff>0)
                        {
                            for(int it = _halfLen-1; it>=diff; it--)
                            {
                                workBufL[it] = workBufL[it-diff];
                                workBufR[it] = workBufR[it-diff];
                            }
                        }

                        double valMix = mixStep;

                        // The first diff frames blend the shifted grain start with the previous
                        // grain's last diff frames. The weight moves toward the previous grain,
                        // and once valMix reaches 1 its frames are copied as they are.
                        for(i =0; i<diff; i++)
                        {

                            if(valMix<1)
                            {
                                workBufL[i] = workBufL[diff+i]+(bufWrkL[_halfLen-diff+i]-workBufL[diff+i])*valMix;
                                workBufR[i] = workBufR[diff+i]+(bufWrkR[_halfLen-diff+i]-workBufR[diff+i])*valMix;
                            }
                            else
                            {
                                workBufL[i] = bufWrkL[_halfLen-diff+i];
                                workBufR[i] = bufWrkR[_halfLen-diff+i];
                            }
                            valMix+=mixStep;
                            if(valMix>1)
                            {
                                valMix = 1;
                            }
                        }
                        // Writes halfLen frames, interleaved, at fillRes; that is _maxLen doubles.
                        for(i = 0; i < _halfLen;i++)
                        {
                            _resultBuf[i*2+fillRes]=workBufL[i];
                            _resultBuf[i*2+1+fillRes]=workBufR[i];
                        }
                    }
                    else
                    {
                        // For speed at or below 1 the grain holds diff frames beyond halfLen,
                        // which stay in the buffer as the next tail. At speed 0.6005, diff is 666,
                        // maxMix is 300 and mixStep is 1/300. At speed exactly 1, diff is 0,
                        // mixStep becomes infinite and frames are copied straight.
                        int diff = _fillOffset-_halfLen;
                        if(diff <= maxMix)
                            maxMix = diff;
                        mixStep = 1.0/maxMix;
                        double valMix = mixStep;
                        // crossfade from the tail of the previous buffer into the new one
                        for(i = 0; i < _halfLen; i++)
                        {
                            if(valMix<1)
                            {
                                // Fades from the previous grain's frames past halfLen into the new
                                // grain.
                                _resultBuf[i*2+fillRes] = bufWrkL[_halfLen+i]+(workBufL[i]-bufWrkL[_halfLen+i])*valMix;
                                _resultBuf[i*2+1+fillRes] = bufWrkR[_halfLen+i]+(workBufR[i]-bufWrkR[_halfLen+i])*valMix;
                                valMix+=mixStep;
                            }
                            else
                            {
                                _resultBuf[i*2+fillRes]=workBufL[i];
                                _resultBuf[i*2+1+fillRes]=workBufR[i];
                            }
                        }
                    }
                    // Each completed grain adds _maxLen doubles of result.
                    fillRes+=_maxLen;

					// Swaps the pairs, so the grain just written becomes the previous grain for
					// the next crossfade.
					if(_workBuf == 1)
					{
						_workBuf = 0;
                        workBufL = _buffer1L;
                        bufWrkL = _buffer2L;
                        workBufR = _buffer1R;
                        bufWrkR = _buffer2R;
                    }
					else
					{
						_workBuf = 1;
                        workBufL = _buffer2L;
                        bufWrkL = _buffer1L;
                        workBufR = _buffer2R;
                        bufWrkR = _buffer1R;
					}
					_fillOffset = 0;

                    // A pending pitch is applied only here, so each grain is read at a single
                    // speed.
                    if(_mustApplyChange)
                    {
                        _change = _newChange;
                        _mustApplyChange = false;
                        speed = (1.0/(1.0-(_change>0?_change*0.5:_change) ));
                    }

                    // Once set, phaseChanged stays set for the rest of this call.
                    phaseChanged = true;
                }
            }
            // Splits the position into whole frames consumed (converted to doubles) and a fraction
            // kept for the next pass. For example, 2048.4 gives an advance of 4096 and a remainder
            // of 0.4.
            newOffset = (int)(d1Off);
            _d = (d1Off - newOffset);
            d1Off = _d;
            newOffset*=2;

            // History is advanced inside the loop only while no grain has completed in this call.
            if(fillRes < bufLen&& !phaseChanged)
            {
                // The advance happens only if at least one more block of history lies beyond the
                // next read window; otherwise a message is printed and the position stays put.
                if((_historyOffset-(_historyWorkOffset+bufLen))>=bufLen)
                {
					_historyWorkOffset+=newOffset;
				}
				else
				{
					System.out.println("Buff over");
				}
            }
        }
			// The last computed advance is always applied when the call ends.
			_historyWorkOffset+=newOffset;
            // Each output double is a wet/dry mix of the result and the input.
            for(i =0; i<bufLen;i++)
            {
                samples[i] = _resultBuf[i]*_efx+samples[i]*_dry;
            }
            // Result beyond the block moves to the front. For example, with bufLen 4096, fillRes
            // ends at 6000, so 1904 doubles carry over; the next call then stops at 5904 and
            // carries 1808.
            _oldResultOffset = fillRes-bufLen;
            if(_oldResultOffset>0)
            {
                for(i = 0; i<_oldResultOffset; i++)
                {
                    _resultBuf[i] = _resultBuf[bufLen+i];
                }
            }
    }

	/**
	 * Uses the same flow as changePitch2Bufs, but with linear interpolation, a splice at waveform
	 * turning points, feedback stages and a low pass on the output.
	 */
	void changePitch3Bufs(double [] samples, int bufLen)
    {
        int i = 0;
        if((_historyOffset+bufLen)>_history.length)
        {
            int newOff = _historyOffset+bufLen-_history.length;
            for( i = newOff; i < _history.length; i++)
            {
                _history[i - newOff] = _history[i];
            }
            _historyOffset = _historyOffset - newOff;
            _historyWorkOffset = _historyWorkOffset - newOff;
        }
        for(i = 0; i<bufLen; i++)
        {
            _history[_historyOffset+i]=samples[i];
        }
        _historyOffset+=(bufLen);

        double [] workBufL = null;
        double [] bufWrkL = null;
        double [] workBufR = null;
        double [] bufWrkR = null;

        if(_workBuf == 1)
        {
            workBufL = _buffer2L;
            bufWrkL = _buffer1L;
            workBufR = _buffer2R;
            bufWrkR = _buffer1R;
        }
        else
        {
            workBufL = _buffer1L;
            bufWrkL = _buffer2L;
            workBufR = _buffer1R;
            bufWrkR = _buffer2R;
        }


        double speed = 1.0/(1.0-(_change>0?_change*0.5:_change) );

        int fillRes = _oldResultOffset;
        int newOffset = 0;
        boolean phaseChanged = false;

        double d1Off = _d;

        while(fillRes < bufLen)
        {
            // Integer division here, so with an odd bufLen the limit rounds down.
            while (d1Off < bufLen/2)
            {

                double mixVal=0;

                i = (int) (d1Off);

                // Interpolates linearly within the frame. For example, d1Off 3.25 gives h[6] +
                // (h[8]-h[6])·0.25 for the left channel.
                mixVal = _history[_historyWorkOffset + i*2];
                if ((i*2+2) < bufLen)
                {
                    mixVal+=((_history[_historyWorkOffset+i*2+2]-_history[_historyWorkOffset+i*2])*(d1Off-i));
                }
                workBufL[_fillOffset]=mixVal;
                // When the right index is out of range, the interpolated left value is kept for
                // the right channel.
                if ((i*2+1) < bufLen)
                {
                    mixVal =_history[_historyWorkOffset+i*2+1];
                }
                if ((i*2+3) < bufLen)
                {
                    mixVal+=((_history[_historyWorkOffset+i*2+3]-_history[_historyWorkOffset+i*2+1])*(d1Off-i) );
                }
                workBufR[_fillOffset]=mixVal;
                _fillOffset++;
                d1Off = d1Off + speed;
                if((_fillOffset*speed)>= _halfLen ||
                        _fillOffset >= _maxLen)
                {
                    int maxMix = 300;
                    double mixStep = 0;
                    if(speed>1.0)
                    {
                        int diff = _halfLen-_fillOffset;

                        // move the new part right to make room for the crossfade with the previous buffer
                        if(diff>0)
                        {
                            for(int it = _halfLen-1; it>=diff; it--)
                            {
                                workBufL[it] = workBufL[it-diff];
                                workBufR[it] = workBufR[it-diff];
                            }
                        }

                        // Gaps of 10 frames or more use the splice search; smaller gaps fall back
                        // to the plain crossfade.
                        if(diff>=10)
                        {
                            // join both halves between turning points whose signs match
                            int scanFrom = diff*3/6 - 1;

                            // Scanning toward the start, startL is the first turning point whose
                            // sign matches the previous grain's sample at the same place; it stays
                            // 0 if none is found.
                            double prevVal = workBufL[diff-1];
                            boolean rising = false, falling = false;
                            int startL = 0;
                            for(int k = scanFrom; k>0; k--)
                            {
                                double val = workBufL[k];
                                if(val<prevVal)
                                {
                                    if(rising && ((val>0 && bufWrkL[_halfLen-diff+k]>0) ||
                                            (val<=0 && bufWrkL[_halfLen-diff+k]<=0)))
                                    {
                                        startL = k;
                                        break;
                                    }
                                    falling = true;
                                }
                                else if(val>prevVal)
                                {
                                    if(falling && ((val>0 && bufWrkL[_halfLen-diff+k]>0) ||
                                            (val<=0 && bufWrkL[_halfLen-diff+k]<=0)))
                                    {
                                        startL = k;
                                        break;
                                    }
                                    rising = true;
                                }
                                prevVal = val;
                            }

                            // Scanning forward from diff, endL stops at a turning point at least
                            // three frames past startL whose sign matches the sample diff frames
                            // later. If halfLen is reached first, the last turning point (or 0) is
                            // used.
                            prevVal = workBufL[diff];
                            rising = false;
                            falling = false;
                            int lastTurn = 0;
                            int endL = diff+1;
                            while(true)
                            {
                                if(endL>=_halfLen)
                                {
                                    endL = lastTurn;
                                    break;
                                }
                                double val = workBufL[endL];
                                if(val<prevVal)
                                {
                                    if(rising)
                                    {
                                        if(endL-startL>2)
                                        {
                                            // Indices beyond the buffer use the final sample of
                                            // the grain.
                                            double other = (diff+endL<_halfLen) ? workBufL[diff+endL] : workBufL[_halfLen-1];
                                            if((val>0 && other>0) || (val<=0 && other<=0))
                                                break;
                                        }
                                        lastTurn = endL;
                                    }
                                    falling = true;
                                }
                                else if(val>prevVal)
                                {
                                    if(falling)
                                    {
                                        if(endL-startL>2)
                                        {
                                            double other = (diff+endL<_halfLen) ? workBufL[diff+endL] : workBufL[_halfLen-1];
                                            if((val>0 && other>0) || (val<=0 && other<=0))
                                                break;
                                        }
                                        lastTurn = endL;
                                    }
                                    rising = true;
                                }
                                endL++;
                                prevVal = val;
                            }

                            // The weight rises from 0 at startL. It blends from the sample diff
                            // frames ahead toward either the shifted frame (k ≥ diff) or the
                            // previous grain's aligned frame. Frames below startL keep their
                            // values from before the shift, and nothing is blended if endL ≤
                            // startL.
                            double blendLen = endL-startL;
                            for(int k = startL; k<endL; k++)
                            {
                                double base = (diff+k<_halfLen) ? workBufL[diff+k] : workBufL[_halfLen-1];
                                workBufL[k] = base+(k-startL)/blendLen*((k>=diff ? workBufL[k] : bufWrkL[_halfLen-diff+k])-base);
                            }

                            // The right channel is searched and blended separately, so its bounds
                            // can differ from the left.
                            prevVal = workBufR[diff-1];
                            rising = false;
                            falling = false;
                            int startR = 0;
                            for(int k = scanFrom; k>0; k--)
                            {
                                double val = workBufR[k];
                                if(val<prevVal)
                                {
                                    if(rising && ((val>0 && bufWrkR[_halfLen-diff+k]>0) ||
                                            (val<=0 && bufWrkR[_halfLen-diff+k]<=0)))
                                    {
                                        startR = k;
                                        break;
                                    }
                                    falling = true;
                                }
                                else if(val>prevVal)
                                {
                                    if(falling && ((val>0 && bufWrkR[_halfLen-diff+k]>0) ||
                                            (val<=0 && bufWrkR[_halfLen-diff+k]<=0)))
                                    {
                                        startR = k;
                                        break;
                                    }
                                    rising = true;
                                }
                                prevVal = val;
                            }

                            prevVal = workBufR[diff];
                            rising = false;
                            falling = false;
                            lastTurn = 0;
                            int endR = diff+1;
                            while(true)
                            {
                                if(endR>=_halfLen)
                                {
                                    endR = lastTurn;
                                    break;
                                }
                                double val = workBufR[endR];
                                if(val<prevVal)
                                {
                                    if(rising)
                                    {
                                        if(endR-startR>2)
                                        {
                                            double other = (diff+endR<_halfLen) ? workBufR[diff+endR] : workBufR[_halfLen-1];
                                            if((val>0 && other>0) || (val<=0 && other<=0))
                                                break;
                                        }
                                        lastTurn = endR;
                                    }
                                    falling = true;
                                }
                                else if(val>prevVal)
                                {
                                    if(falling)
                                    {
                                        if(endR-startR>2)
                                        {
                                            double other = (diff+endR<_halfLen) ? workBufR[diff+endR] : workBufR[_halfLen-1];
                                            if((val>0 && other>0) || (val<=0 && other<=0))
                                                break;
                                        }
                                        lastTurn = endR;
                                    }
                                    rising = true;
                                }
                                endR++;
                                prevVal = val;
                            }

                            double blendLenR = endR-startR;
                            for(int k = startR; k<endR; k++)
                            {
                                double base = (diff+k<_halfLen) ? workBufR[diff+k] : workBufR[_halfLen-1];
                                workBufR[k] = base+((k>=diff ? workBufR[k] : bufWrkR[_halfLen-diff+k])-base)*((k-startR)/blendLenR);
                            }
                        }
                        else
                        {
                            // Short gaps use the same ramp as changePitch2Bufs, with mixStep
                            // 1/(maxMix+1).
                            if(diff <= maxMix)
                                maxMix = diff;
                            maxMix++;
                            mixStep = 1.0/maxMix;

                            double valMix = mixStep;

                            for(i =0; i<diff; i++)
                            {
                                if(valMix<1)
                                {
                                    workBufL[i] = workBufL[diff+i]+(bufWrkL[_halfLen-diff+i]-workBufL[diff+i])*valMix;
                                    workBufR[i] = workBufR[diff+i]+(bufWrkR[_halfLen-diff+i]-workBufR[diff+i])*valMix;
                                }
                                else
                                {
                                    workBufL[i] = bufWrkL[_halfLen-diff+i];
                                    workBufR[i] = bufWrkR[_halfLen-diff+i];
                                }
                                valMix+=mixStep;
                                if(valMix>1)
                                {
                                    valMix = 1;
                                }
                            }
                        }
                        for(i = 0; i < _halfLen;i++)
                        {
                            _resultBuf[i*2+fillRes]=workBufL[i];
                            _resultBuf[i*2+1+fillRes]=workBufR[i];
                        }
                    }
                    else
                    {
                        // Grains longer than halfLen are crossfaded from the previous tail, as in
                        // changePitch2Bufs.
                        int diff = _fillOffset-_halfLen;
                        if(diff <= maxMix)
                            maxMix = diff;
                        mixStep = 1.0/maxMix;
                        double valMix = mixStep;
                        // crossfade from the tail of the previous buffer into the new one
                        for(i = 0; i < _halfLen; i++)
                        {
                            if(valMix<1)
                            {
                                _resultBuf[i*2+fillRes] = bufWrkL[_halfLen+i]+(workBufL[i]-bufWrkL[_halfLen+i])*valMix;
                                _resultBuf[i*2+1+fillRes] = bufWrkR[_halfLen+i]+(workBufR[i]-bufWrkR[_halfLen+i])*valMix;
                                valMix+=mixStep;
                            }
                            else
                            {
                                _resultBuf[i*2+fillRes]=workBufL[i];
                                _resultBuf[i*2+1+fillRes]=workBufR[i];
                            }
                        }
                    }
                    fillRes+=_maxLen;

                    if(_workBuf == 1)
                    {
                        _workBuf = 0;
                        workBufL = _buffer1L;
                        bufWrkL = _buffer2L;
                        workBufR = _buffer1R;
                        bufWrkR = _buffer2R;
                    }
                    else
                    {
                        _workBuf = 1;
                        workBufL = _buffer2L;
                        bufWrkL = _buffer1L;
                        workBufR = _buffer2R;
                        bufWrkR = _buffer1R;
                    }
                    _fillOffset = 0;

                    if(_mustApplyChange)
                    {
                        _change = _newChange;
                        _mustApplyChange = false;
                        speed = (1.0/(1.0-(_change>0?_change*0.5:_change) ));
                    }

                    phaseChanged = true;
                }
            }
            newOffset = (int)(d1Off);
            _d = (d1Off - newOffset);
            d1Off = _d;
            newOffset*=2;

            if(fillRes < bufLen && !phaseChanged)
            {
                if((_historyOffset-(_historyWorkOffset+bufLen))>=bufLen)
                {

                    _historyWorkOffset+=newOffset;
                }
                else
                {
                    System.out.println("Buff over");
                }
            }
        }
        // The last advance is applied after the grain loop, as in changePitch2Bufs.
        _historyWorkOffset+=newOffset;

        for(i =0; i<bufLen;i++)
        {
            // Only the wet part goes through the feedback stages; the dry input is added
            // afterwards.
            double wet = _resultBuf[i]*_efx;
            double lamp1;
            double lamp2;
            // two feedback stages per channel
            if((i%2)==0)
            {
                // For a constant wet value w, stage one settles at w/0.75 ≈ 1.33w and stage two at
                // 1.33w/0.8 ≈ 1.67w, so their average is 1.5w.
                lamp1 = wet+_lampVL1*0.25;
                _lampVL1 = lamp1;
                lamp2 = _lampVL2*0.2+lamp1;
                _lampVL2 = lamp2;
            }
            else
            {
                lamp1 = wet+_lampVR1*0.25;
                _lampVR1 = lamp1;
                lamp2 = _lampVR2*0.2+lamp1;
                _lampVR2 = lamp2;
            }

            // Averages the two stages and adds the dry input.
            double mixed = (lamp1+lamp2)/2+samples[i]*_dry;
            double filtered;

            // moving average low pass per channel
            if((i%2)==0)
            {

                // Removes the oldest value from the doubled sum. The output weights the three
                // previous values by 2 and the new one by 1, divided by 7, so a steady input of 1
                // comes out as (6+1)/7 = 1.
                double sum = _lowPassSumL-_bufLowCutL[_lowPassOffsetL]*2;
                _lowPassSumL = sum+mixed*2;
                _bufLowCutL[_lowPassOffsetL] = mixed;
                filtered = (sum+mixed)/(((_bufLowCutL.length-1)*2)+1);
                _lowPassOffsetL++;
                if(_lowPassOffsetL>=_bufLowCutL.length)
                    _lowPassOffsetL = 0;

            }
            else
            {
                double sum = _lowPassSumR-_bufLowCutR[_lowPassOffsetR]*2;
                _lowPassSumR = sum+mixed*2;
                _bufLowCutR[_lowPassOffsetR] = mixed;
                filtered = (sum+mixed)/(((_bufLowCutR.length-1)*2)+1);
                _lowPassOffsetR++;
                if(_lowPassOffsetR>=_bufLowCutR.length)
                    _lowPassOffsetR = 0;

            }
            // The filtered value replaces the input sample in place.
            samples[i] = filtered;
        }
        // The tail of the result is carried over exactly as in changePitch2Bufs.
        _oldResultOffset = fillRes-bufLen;
        if(_oldResultOffset>0)
        {
            for(i = 0; i<_oldResultOffset; i++)
            {
                _resultBuf[i] = _resultBuf[bufLen+i];
            }
        }
    }


}
