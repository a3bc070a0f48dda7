package com.velmevel.voiceeffect.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/***
 * A class used to generate sounds in real time.
 */
public class SoundPlayer
{

    /**
     * Receives the delay found by FeedbackCanceller once all ten estimates are in, already
     * converted from samples to milliseconds.
     */
    public static interface FeedbackOffsetListener
    {
        public void onFeedBackOffsetSet(int offset);
    }

    /**
     * One oscillator voice. Each sample method computes a value from _framePos, the derived
     * frequency and the phase offset _alphaError, scales it by an envelope and amplitude, then
     * advances _framePos by one. The settings object is read on every sample, so edits to it are
     * heard at once. A pitch requested with setFrequency waits in _newfrequency until the wave has
     * gone negative and come back, then changeFrequency restarts the frame count with a phase that
     * continues from the current level.
     */
    public static class Generator
    {
        /**
         * Full-scale 16-bit amplitude; volume multiplies it, so volume 0.6 gives (short)19660.2 =
         * 19660.
         */
        static protected final short _maxA = Short.MAX_VALUE;
        /**
         * Heights of the string wave's humps and dips: each segment of that wave is a parabola
         * whose peak or depth is one of these constants, e.g. dP8 = 2/3 for the large late hump
         * and dP10 = 1/2.2 for the final one.
         */
        static protected final double dP1 = 1d / 5.5d;
        static protected final double dP2 = 1d / 20d;
        static protected final double dP3 = 1d / 20d;
        static protected final double dP4 = 1d / 30d;
        static protected final double dP5 = 1d / 30d;
        static protected final double dP10 = 1d / 2.2d;
        static protected final double dP6 = 1d / 40d;
        static protected final double dP7 = 1d / 30d;
        static protected final double dP8 = 2.0d / 3.0d;
        static protected final double dP9 = 1.0d / 15.0d;

        /**
         * Voice active flag. The sample methods return 0 while it is false, and a finished release
         * clears it from inside the sample path.
         */
        protected boolean _bOn = false;

        /**
         * Frames since the note started or since the last pitch switch; the phase is recomputed
         * from this count on every sample rather than accumulated.
         */
        protected long _framePos = 0l;
        protected short _ATop = 14043;
        /**
         * Amplitude read by the per-sample methods (string, sine, ramp and the steady part of the
         * square). It starts at full scale and only setCurrentMaxA copies the current volume into
         * it, so volume edits do not reach these paths until that is called.
         */
        protected short _currentMaxA = _maxA;

        /**
         * Requested pitch before tone and detune; _frequency is the derived pitch that is actually
         * synthesized.
         */
        protected double _mainfrequency = 220D;
        protected double _frequency = 220D;

        /**
         * Pending pitch and its flag. setFrequency sets them, changeFrequency consumes them at a
         * zero crossing, and reset or setOn apply them at once through setFrequencyForced.
         */
        protected double _newfrequency = 220D;
        protected boolean _changeF = false;
        /**
         * Set once a sample is seen below zero while a change is pending; the switch happens on
         * the first non-negative sample after that, i.e. at an upward zero crossing.
         */
        protected boolean _wasNegative = false;
        /**
         * Phase offset in radians added to the wave after a pitch switch; 0 after a forced set, a
         * reset or a start.
         */
        protected double _alphaError = 0;

        protected GeneratorSettings _settings;
        protected int SAMPLE_RATE;
        /**
         * Duration of one frame in seconds, so frame * F_SAMPLE_RATE is the time position used by
         * every wave.
         */
        protected double F_SAMPLE_RATE;

        private int _fadeInCounter = 0;
        /**
         * Starts true, so a freshly built voice ramps in; the counter counts frames of the attack.
         */
        private boolean _fadeIn = true;

        private int _fadeOutCounter = 0;
        /**
         * Set by stop. The release ramp only runs once _fadeIn is false, so a stop during the
         * attack lets the attack finish first.
         */
        protected boolean _fadeOut = false;

        /**
         * Frame at which the current note began; the string decay factor counts elapsed periods
         * from here, and a pitch switch resets it to 1.
         */
        protected long _startFrame = 0l;

        public Generator(GeneratorSettings settings,int sampleRate)
        {
            // The settings object is kept by reference, not copied, so several generators may
            // share and react to one instance.
            _settings = settings;
            SAMPLE_RATE = sampleRate;
            F_SAMPLE_RATE = 1d / SAMPLE_RATE;
        }

        /**
         * Computed from the volume on each call and used by the addXToBuf methods, which therefore
         * follow volume edits without setCurrentMaxA. setVolume does not clamp, and a product
         * above 32767 wraps in the short cast.
         */
        private short getMaxA()
        {
            return (short) ( _settings._volume * _maxA);
        }

        /**
         * Switches pitch immediately and restarts phase at frame 0, dropping any pending change.
         * Tone and detune are applied, e.g. 220 Hz with tone 7 and detune 0 becomes 330 Hz.
         */
        public void setFrequencyForced(double dF)
        {
            _mainfrequency = dF;
            _newfrequency = _mainfrequency;
            _changeF = false;
            _wasNegative = false;
            _frequency = _settings.getFrequencyByTone(dF);
            _framePos = 0l;
            _alphaError = 0d;
        }

        /**
         * Defers the switch so the wave has no jump. Calling again before the crossing replaces
         * the pending value and clears _wasNegative, so the wait for a negative sample starts
         * over.
         */
        public void setFrequency(double dF)
        {
            _newfrequency = dF;
            _wasNegative = false;
            _changeF = true;
        }

        /**
         * Applies the pending pitch and chooses a phase so the new wave starts near dTopValue. For
         * the sine, the next sample is sin(2πf/rate + asin(v)), close to v; with v = 0.1 the
         * offset is about 0.1002 rad minus the settings phase. Restarting _startFrame also
         * restarts the string decay.
         */
        private void changeFrequency(double dTopValue)
        {
            _mainfrequency = _newfrequency;
            _frequency = _settings.getFrequencyByTone(_mainfrequency);
            _alphaError = Math.asin(dTopValue) - _settings._faze;

            if (_alphaError > PI2) _alphaError -= PI2;

            _framePos = 1l;
            _startFrame = 1l;

            _wasNegative = false;
            _changeF = false;
        }

        /**
         * Clears only phase state and applies a pending pitch; _bOn and the envelope counters are
         * left as they are.
         */
        public void reset()
        {
            if (_changeF)
                setFrequencyForced(_newfrequency);

            _framePos = 0l;
            _alphaError = 0d;

            _changeF = false;
            _wasNegative = false;
        }

        /**
         * Mixing path with no envelope and no sustain: adds raw samples at the current volume into
         * an interleaved stereo buffer, writing the same value to both slots. TYPE_STRING has no
         * branch here and falls through to the sine. Both the voice and its settings must be on.
         */
        public void addToBuf(double buf[])   //stereo
        {
            if (!_bOn) return;
            if (!_settings._bOn) return;

            if (_settings._type == _settings.TYPE_SQUIRE)
                addSquireToBuf(buf);
            else if (_settings._type == _settings.TYPE_UP)
                addUpToBuf(buf);
            else addSinToBuf(buf);
        }

        /**
         * Per-sample path with envelope, returning one mono value; each wave type has its own
         * helper, and the sine is the fall-through.
         */
        public int nextSample()
        {
            if (!_settings._bOn) return 0;
            if (!_bOn) return 0;

            if (_settings._type == _settings.TYPE_STRING)
                return nextFastStringSample();
            else if (_settings._type == _settings.TYPE_SQUIRE)
                return nextSquireSample();
            else if (_settings._type == _settings.TYPE_UP)
                return nextUpSample();
            return nextSinSample();
        }

        //special function to generate string wave sound
        public short nextFastStringSample()
        {
            if (!_settings._bOn) return 0;
            if (!_bOn) return 0;

            // The sample is built in three steps: the period fraction dRest picks a parabolic
            // segment, a per-cycle DC step fDivB and the decay fAdd are worked out, and the
            // envelope branch scales and sums them.
            int iFrame = 0;
            final short maxA = _currentMaxA;
            final double dFrequency = _frequency;
            double _dPeriod = 1d / dFrequency;
            final long frame = _framePos;
            double dPos = frame * F_SAMPLE_RATE;
            double dBeforePos = (frame - _startFrame) * F_SAMPLE_RATE;

            // dFreq counts periods elapsed; e is the whole count and dRest becomes the time into
            // the current period plus the phase offset converted to seconds. At 32000 Hz and 220
            // Hz (period about 4.545 ms), frame 100 gives 0.6875 periods, e = 0 and dRest about
            // 3.125 ms.
            double dFreq = dPos / _dPeriod;

            long e = (long) dFreq;
            double dRest = dFreq - e;

            dRest = dRest * _dPeriod + (_alphaError * _dPeriod / PI2);

            // Only used to detect the zero crossing for a pending pitch change; the output comes
            // from the piecewise shape below.
            double dSin = Math.sin(dPos * PI2 * dFrequency + _alphaError);

            // The cycle index modulo 10 drives a DC step of -(modNum × maxA/60), with maxA/60 in
            // integer math. With maxA 19660 the step is 327, so cycle 5 shifts the sample by -1635
            // before the envelope scales it.
            final int modNum = (int) e % 10;
            double fDivA = maxA / 60;
            double fDivB = -(modNum * fDivA);

            // Decay over the note: once more than three periods have passed since _startFrame,
            // fAdd is 1 - 0.002 per elapsed period, e.g. 100 periods gives 0.8. It scales the late
            // segments and the steady and release output.
            double fAdd = 1d;

            if (dBeforePos > 0)
            {
                long _modLen = (long) (dBeforePos / _dPeriod);

                if (_modLen > 3l)
                {
                    double z = _modLen * 0.002;
                    fAdd = 1d - z;
                }
            }

            // a third of the period is used both as the first section bound and as the curve factor
            final double dK = _dPeriod / 3d;
            // dRest is tested against fractions of the period in turn. Each branch is a parabola,
            // and in its first part it is averaged with the previous branch's parabola so
            // neighbouring pieces meet without a step.
            double dValue;

            if (dRest < dK)
            {
                // Parabola through zero at 0 and at 2/9 of the period, lowest at one ninth of the
                // period with -2/3.
                dValue = 2d * 27d / (_dPeriod * _dPeriod) * (dRest - (_dPeriod * 2d / 9d)) * dRest;
            }
            else if (dRest < (_dPeriod / 3.75d))
            {
                dValue = dK * (dRest - (_dPeriod / 4.3d)) * (dRest - (_dPeriod / 4.3d)) - 1d / 3d;
                if (dRest < (_dPeriod / 3.1d))
                {
                    dValue += 2d * 27d / (_dPeriod * _dPeriod) * (dRest - (_dPeriod * 2d / 9d)) * dRest;
                    dValue /= 2d;
                }
            }
            else if (dRest < (_dPeriod / 2.8d))
            {
                // dK is a time in seconds times a squared time, so at audio periods these terms
                // are tiny: with a 4.5 ms period, dK is about 0.0015 and a 1 ms offset squared is
                // 1e-6, giving about 1.5e-9. These segments therefore stay almost at their
                // constant term.
                dValue = dP2 - dK * (dRest - dK) * (dRest - dK);
                if (dRest < (_dPeriod / 3.65d))
                {
                    dValue += dK * (dRest - (_dPeriod / 4.3d)) * (dRest - (_dPeriod / 4.3d)) - 1d / 3d;
                    dValue /= 2d;
                }
            }
            else if (dRest < (_dPeriod / 2.5d))
            {
                dValue = dK * (dRest - (_dPeriod / 2.67d)) * (dRest - (_dPeriod / 2.67d));
                if (dRest < (_dPeriod / 2.75d))
                {
                    dValue += dP2 - dK * (dRest - dK) * (dRest - dK);
                    dValue /= 2d;
                }
            }
            else if (dRest < (_dPeriod / 2.3d))
            {
                dValue = dP4 - dK * (dRest - (_dPeriod / 2.35d)) * (dRest - (_dPeriod / 2.35d));
                if (dRest < (_dPeriod / 2.45d))
                {
                    dValue += dK * (dRest - (_dPeriod / 2.67d)) * (dRest - (_dPeriod / 2.67d));
                    dValue /= 2d;
                }
            }
            else if (dRest < (_dPeriod / 2.15d))
            {
                dValue = dK * (dRest - (_dPeriod / 2.15d)) * (dRest - (_dPeriod / 2.15d));
                if (dRest < (_dPeriod / 2.25d))
                {
                    dValue += dP4 - dK * (dRest - (_dPeriod / 2.35d)) * (dRest - (_dPeriod / 2.35d));
                    dValue /= 2d;
                }
            }
            else if (dRest < (_dPeriod / 1.9d))
            {
                dValue = dP6 - dK * (dRest - (_dPeriod / 2d)) * (dRest - (_dPeriod / 2d));
                if (dRest < (_dPeriod / 2.1d))
                {
                    dValue += dK * (dRest - (_dPeriod / 2.15d)) * (dRest - (_dPeriod / 2.15d));
                    dValue /= 2d;
                }
            }
            else if (dRest < (_dPeriod / 1.75d))
            {
                dValue = dK * (dRest - (_dPeriod / 1.9d)) * (dRest - (_dPeriod / 1.9d));
                if (dRest < (_dPeriod / 1.85d))
                {
                    dValue += dP6 - dK * (dRest - (_dPeriod / 2d)) * (dRest - (_dPeriod / 2d));
                    dValue /= 2d;
                }
            }
            else if (dRest < (_dPeriod / 1.3d))
            {
                // Large late hump of height dP8 (2/3). From period/1.7 on it is scaled by fAdd, so
                // this part fades as the note ages. The 220 Hz example above, with dRest 3.125 ms,
                // lands here at about 2/3 × fAdd.
                dValue = dP8 - dK * (dRest - (_dPeriod / 1.5d)) * (dRest - (_dPeriod / 1.5d));
                if (dRest < (_dPeriod / 1.7d))
                {
                    dValue += dK * (dRest - (_dPeriod / 1.9d)) * (dRest - (_dPeriod / 1.9d));
                    dValue /= 2d;
                }
                else dValue *= fAdd;
            }
            else if (dRest < (_dPeriod / 1.15d))
            {
                dValue = dK * (dRest - (_dPeriod / 1.25d)) * (dRest - (_dPeriod / 1.25d));
                if (dRest < (_dPeriod / 1.28d))
                {
                    dValue += dP8 - dK * (dRest - (_dPeriod / 1.5d)) * (dRest - (_dPeriod / 1.5d));
                    dValue /= 2d;
                    dValue *= fAdd;
                }
                else dValue *= fAdd;
            }
            else
            {
                // Final hump of height dP10, floored at 0 once past period/1.1. The phase offset
                // can push dRest outside one period: values beyond the last bound land here and
                // negative ones in the first branch.
                dValue = dP10 - dK * (dRest - (_dPeriod / 1.1d)) * (dRest - (_dPeriod / 1.1d));
                if (dRest < (_dPeriod / 1.1d))
                {
                    dValue += dK * (dRest - (_dPeriod / 1.25d)) * (dRest - (_dPeriod / 1.25d)) * fAdd;
                    dValue /= 2d;
                }
                else if (dValue < 0d) dValue = 0d;
            }

            // Release gain falls linearly from 1 to 0 over _release frames, then the voice
            // switches itself off; with _release 3200, the counter at 1600 gives 0.5. The DC step
            // is scaled by the same gain.
            if (_fadeOut       && !_fadeIn)
            {
                double fV = 0d;
                if (_fadeOutCounter >= _settings._release)
                {
                    fV = 0d;
                    _bOn = false;
                }
                else
                {
                    fV = 1d - (_fadeOutCounter / (double) _settings._release);
                }

                _fadeOutCounter++;

                short ts = (short) (maxA * dValue * _settings._sustain * fV * fAdd);
                double tF2 = fDivB * _settings._sustain * fV;
                iFrame = (int)(ts + tF2);
            }
            else if (_fadeIn)
            {
                // Up to _attackStart the gain rises as counter/_attack. Past it the gain is 1 -
                // (counter - _attackStart)/_attackEnd × _sustain, and at _attack it becomes 1 and
                // the attack ends. With _attack 160 (start 80, end 80) and sustain 1, counter 40
                // gives 0.25 and counter 120 gives 0.5.
                double fV = 0d;
                if (_fadeInCounter >= _settings._attack)
                {
                    fV = 1.0d;
                    _fadeIn = false;
                }
                else if (_fadeInCounter > _settings._attackStart)
                {
                    fV = 1d - (_fadeInCounter - _settings._attackStart) / (double)_settings._attackEnd * _settings._sustain;
                }
                else fV = _fadeInCounter / (double)_settings._attack;
                _fadeInCounter++;

                // The attack scales by its gain alone, leaving out _sustain and fAdd.
                short ts = (short) (maxA * dValue * fV);
                double tF2 = fDivB * fV;
                iFrame = (int) (ts + tF2);
            }
            else
            {
                short ts = (short) (maxA * dValue * _settings._sustain * fAdd);
                double tF2 = fDivB * _settings._sustain;

                iFrame = (int)(ts + tF2);
            }

            // Narrowing the int sum to short wraps anything outside -32768..32767.
            short sa = (short)iFrame;

            // The frame advances before a possible switch, and changeFrequency then sets it to 1.
            // While a change is pending, a negative sine returns early; the switch passes this
            // sample's shape value dValue as the level to continue from.
            _framePos++;
            if (_changeF)
            {
                if (dSin < 0)
                {
                    _wasNegative = true;
                    return sa;
                }

                if (_wasNegative)
                {
                    changeFrequency(dValue); //recalc frequency
                }
            }

            return sa;
        }

        /**
         * Per-sample path used by ComplexGenerator. One method covers all four wave types, each
         * branch returning early and the sine as the fall-through. Its string branch differs from
         * nextFastStringSample: parabola widths scale with the period, one hump is scaled by
         * modulation and cycle index, and the decay is floored at 0.1.
         */
        public  int nextFastSample()
        {
            if (!_settings._bOn) return 0;
            if (!_bOn) return 0;

            // fade in factor
            double fV = 1d;

            if (_settings._type == _settings.TYPE_STRING)
            {
                final short maxA = _currentMaxA;
                final double dFrequency = _frequency;
                double _dPeriod = 1d / dFrequency;
                final long frame = _framePos;
                double dPos = frame * F_SAMPLE_RATE;
                double dBeforePos = (frame - _startFrame) * F_SAMPLE_RATE;

                double dFreq = dPos / _dPeriod;

                long e = (long) dFreq;
                double dRest = dFreq - e;

                dRest = dRest * _dPeriod + (_alphaError * _dPeriod / PI2);

                double dSin = Math.sin(dPos * PI2 * dFrequency + _alphaError);

                // 1 + (e % 10) × 0.0888 × (1 - modulation): cycle 9 at modulation 0 gives about
                // 1.80, and modulation 1 keeps it at 1. Only the hump that ends at period/2.15
                // uses it, so that hump's height follows a ten-cycle pattern.
                double fMod = 1d - -((int) e % 10) * 0.0888 * (1d - _settings._modulation);

                double fAdd = 1d;

                // fAdd falls by 0.002 per period after the third and holds at 0.1 from 450 periods
                // on; at 449 it is 0.102. At 220 Hz, 450 periods is about 2 seconds.
                if (dBeforePos > 0)
                {
                    long _modLen = (long) (dBeforePos / _dPeriod);

                    if (_modLen > 3l)
                    {
                        if (_modLen < 450l)
                        {
                            double z = _modLen * 0.002;
                            fAdd = 1d - z;
                        }
                        else fAdd = 0.1d;
                    }
                }

                double dValue;

                // The opening dip ends at period/4.9, where it is about -0.2, close to the -dP1
                // (about -0.18) at which the next parabola starts.
                if (dRest < (_dPeriod / 4.9d))
                {
                    dValue = 2d * 27d / (_dPeriod * _dPeriod) * (dRest - (_dPeriod * 2d / 9d)) * dRest;
                }
                else if (dRest < (_dPeriod / 3.55d))
                {
                    // z is a half-width: dP1/z² makes this parabola rise from -dP1 at period/4.9
                    // back to 0 one twelfth of a period later.
                    double z = _dPeriod / 12d;
                    dValue = (dP1 / (z * z)) * (dRest - (_dPeriod / 4.9d)) * (dRest - (_dPeriod / 4.9d)) - dP1;
                    if (dRest < (_dPeriod / 4.85d))
                    {
                        dValue += 2d * 27d / (_dPeriod * _dPeriod) * (dRest - (_dPeriod * 2d / 9d)) * dRest;
                        dValue /= 2d;
                    }
                }
                else if (dRest < (_dPeriod / 2.85d))
                {
                    double z = _dPeriod / 20d;
                    // Small peak of dP2 at a third of the period, reaching zero one twentieth of a
                    // period either side.
                    dValue = dP2 - (dP2 / (z * z)) * (dRest - (_dPeriod / 3d)) * (dRest - (_dPeriod / 3d));
                    if (dRest < (_dPeriod / 3.5d))
                    {
                        z = _dPeriod / 12d;
                        dValue += (dP1 / (z * z)) * (dRest - (_dPeriod / 4.9d)) * (dRest - (_dPeriod / 4.9d)) - dP1;
                        dValue /= 2d;
                    }
                }
                else if (dRest < (_dPeriod / 2.55d))
                {
                    double z = _dPeriod / 20d;
                    dValue = (dP2 / (z * z)) * (dRest - (_dPeriod / 2.6d)) * (dRest - (_dPeriod / 2.6d));
                    if (dRest < (_dPeriod / 2.8d))
                    {
                        dValue += dP2 - (dP2 / (z * z)) * (dRest - (_dPeriod / 3d)) * (dRest - (_dPeriod / 3d));
                        dValue /= 2d;
                    }
                }
                else if (dRest < (_dPeriod / 2.3d))
                {
                    double z = _dPeriod / 20d;
                    dValue = dP4 - (dP4 / (z * z)) * (dRest - (_dPeriod / 2.35d)) * (dRest - (_dPeriod / 2.35d));
                    if (dRest < (_dPeriod / 2.5d))
                    {
                        dValue += (dP3 / (z * z)) * (dRest - (_dPeriod / 2.6d)) * (dRest - (_dPeriod / 2.6d));
                        dValue /= 2d;
                    }
                }
                else if (dRest < (_dPeriod / 2.15d))
                {
                    double z = _dPeriod / 20d;
                    // The only segment scaled by fMod.
                    dValue = fMod * dP4 / (z * z) * (dRest - (_dPeriod / 2.15d)) * (dRest - (_dPeriod / 2.15d));
                    if (dRest < (_dPeriod / 2.25d))
                    {
                        dValue += dP4 - (dP4 / (z * z)) * (dRest - (_dPeriod / 2.35d)) * (dRest - (_dPeriod / 2.35d));
                        dValue /= 2d;
                    }
                }
                else if (dRest < (_dPeriod / 1.9d))
                {
                    double z = _dPeriod / 20d;
                    dValue = dP6 - (dP6 / (z * z)) * (dRest - (_dPeriod / 2d)) * (dRest - (_dPeriod / 2d));
                    if (dRest < (_dPeriod / 2.1d))
                    {
                        dValue += (dP4 / (z * z)) * (dRest - (_dPeriod / 2.15d)) * (dRest - (_dPeriod / 2.15d));
                        dValue /= 2d;
                    }
                }
                else if (dRest < (_dPeriod / 1.6d))
                {
                    double z = _dPeriod / 20d;
                    dValue = (dP4 / (z * z)) * (dRest - (_dPeriod / 1.9d)) * (dRest - (_dPeriod / 1.9d));
                    if (dRest < (_dPeriod / 1.85d))
                    {
                        dValue += dP6 - (dP6 / (z * z)) * (dRest - (_dPeriod / 2d)) * (dRest - (_dPeriod / 2d));
                        dValue /= 2d;
                    }
                }
                else if (dRest < (_dPeriod / 1.4d))
                {
                    double z = _dPeriod / 20d;
                    dValue = dP8 - (dP8 / (z * z)) * (dRest - (_dPeriod / 1.48d)) * (dRest - (_dPeriod / 1.48d));
                    if (dRest < (_dPeriod / 1.55d))
                    {
                        dValue += (dP5 / (z * z)) * (dRest - (_dPeriod / 1.9d)) * (dRest - (_dPeriod / 1.9d));
                        dValue /= 2d;
                    }
                    else dValue *= fAdd;
                }
                else if (dRest < (_dPeriod / 1.15d))
                {
                    double z = _dPeriod / 20d;
                    // Upward parabola lifted by dP9, so it never drops below dP9; it is scaled by
                    // fAdd throughout.
                    dValue = (dP9 / (z * z)) * (dRest - (_dPeriod / 1.25d)) * (dRest - (_dPeriod / 1.25d)) + dP9;
                    if (dRest < (_dPeriod / 1.38d))
                    {
                        dValue += dP8 - (dP8 / (z * z)) * (dRest - (_dPeriod / 1.48d)) * (dRest - (_dPeriod / 1.48d));
                        dValue /= 2d;
                        dValue *= fAdd;
                    }
                    else dValue *= fAdd;
                }
                else if (dRest < (_dPeriod / 1.02d))
                {
                    // Last hump: height dP10 centred at period/1.086 (about 0.921 of the period)
                    // and zero period/16 either side. After period/1.1 negative values are floored
                    // at 0.
                    double z = _dPeriod / 16d;
                    dValue = dP10 - (dP10 / (z * z)) * (dRest - (_dPeriod / 1.086d)) * (dRest - (_dPeriod / 1.086d));
                    if (dRest < (_dPeriod / 1.1d))
                    {
                        z = _dPeriod / 20d;
                        dValue += ((dP9 / (z * z)) * (dRest - (_dPeriod / 1.25d)) * (dRest - (_dPeriod / 1.25d)) + dP9) * fAdd;
                        dValue /= 2d;
                    }
                    else if (dValue < 0d) dValue = 0d;
                }
                else
                {
                    // Beyond period/1.02 the same hump is halved and floored at 0.
                    double z = _dPeriod / 16d;
                    dValue = dP10 - (dP10 / (z * z)) * (dRest - (_dPeriod / 1.086d)) * (dRest - (_dPeriod / 1.086d));
                    dValue += 0d;
                    dValue /= 2d;
                    if (dValue < 0d) dValue = 0d;
                }

                double dFrame;

                if (_fadeOut && !_fadeIn)
                {
                    double fV1 = 0d;
                    if (_fadeOutCounter >= _settings._release)
                    {
                        fV1 = 0d;
                        _bOn = false;
                    }
                    else
                    {
                        fV1 = 1d - (_fadeOutCounter / (double) _settings._release);
                    }

                    _fadeOutCounter++;

                    dFrame = maxA * dValue * _settings._sustain * fV1 * fAdd;
                }
                else if (_fadeIn)
                {
                    // On the frame the attack ends, fV keeps its starting value of 1; the steady
                    // path applies _sustain from the next frame.
                    if (_fadeInCounter >= _settings._attack)
                    {
                        _fadeIn = false;
                    }
                    else if (_fadeInCounter > _settings._attackStart)
                    {
                        fV = 1d - (_fadeInCounter - _settings._attackStart) / (double)_settings._attackEnd * _settings._sustain;
                    }
                    else fV = _fadeInCounter / (double)_settings._attack;
                    _fadeInCounter++;

                    dFrame = maxA * dValue * fV;
                }
                else
                {
                    dFrame = maxA * dValue * _settings._sustain * fAdd;
                }

                // All scaling is done in double and narrowed once; results beyond the short range
                // wrap.
                short sa = (short)dFrame;

                _framePos++;
                if (_changeF)
                {
                    if (dSin < 0)
                    {
                        _wasNegative = true;
                        return sa;
                    }

                    if (_wasNegative)
                    {
                        changeFrequency(dValue); //recalc frequency
                    }
                }

                return sa;
            }

            // Square wave from the sign of a sine that includes the settings phase. The pending
            // pitch is checked before the output, so the switching sample still follows the old
            // pitch.
            if (_settings._type == _settings.TYPE_SQUIRE)
            {
                final short maxA = _currentMaxA;
                final double dPos = _framePos * F_SAMPLE_RATE;
                double dSin = Math.sin(dPos * PI2 * _frequency + _alphaError + _settings._faze);
                _framePos++;

                if (_changeF)
                {
                    if (dSin < 0)
                        _wasNegative = true;
                    else if (_wasNegative)
                        changeFrequency(dSin);
                }

                if (_fadeOut && !_fadeIn)
                {
                    double fV1 = 0d;
                    if (_fadeOutCounter >= _settings._release)
                    {
                        fV1 = 0d;
                        _bOn = false;
                    }
                    else fV1 = 1d - (_fadeOutCounter / (double) _settings._release);

                    _fadeOutCounter++;

                    // Only values above DOUBLE_PRECISION give the positive level; 0 and smaller
                    // values give the negative one.
                    if (dSin > DOUBLE_PRECISION) return (short) (maxA * fV1 * _settings._sustain);
                    if (dSin < DOUBLE_PRECISION) return (short) -(short) (maxA * fV1 * _settings._sustain);
                    return 0;
                }

                // During the attack the square scales by the attack gain only, with no _sustain.
                if (_fadeIn)
                {
                    if (_fadeInCounter >= _settings._attack)
                        _fadeIn = false;
                    else fV = _fadeInCounter / (double)_settings._attack;

                    _fadeInCounter++;

                    if (dSin > DOUBLE_PRECISION) return (short) (maxA * fV);
                    if (dSin < DOUBLE_PRECISION) return (short) -(short) (maxA * fV);
                    return 0;
                }

                if (_settings._modulation != 0.0)
                {
                    // pulse width follows the modulation
                    double dPeriod = 1d / _frequency;
                    double dHalf = dPeriod / 2d;
                    // High while the time into the period is below half the period plus modulation
                    // × a quarter period; modulation 0.5 keeps it high for 62.5% of each period.
                    // This test uses only dPos, so _alphaError and the settings phase do not shift
                    // it.
                    if (dPos - (long) (dPos / dPeriod) * dPeriod < dHalf + _settings._modulation * dHalf / 2d)
                        return (short) (maxA * _settings._sustain);
                    return (short) -(maxA * _settings._sustain);
                }

                if (dSin > DOUBLE_PRECISION) return (short) (maxA * _settings._sustain);
                if (dSin < DOUBLE_PRECISION) return (short) -(maxA * _settings._sustain);
                return 0;
            }

            // Rising ramp from -maxA to +maxA once per period. r is the fractional part of the
            // period count after q1 is added to it.
            if (_settings._type == _settings.TYPE_UP)
            {
                final short maxA = _currentMaxA;
                double dPeriod = 1d / _frequency;
                double q1 = _settings._faze * dPeriod / PI2;
                final double dPos = _framePos * F_SAMPLE_RATE;
                double dSin = Math.sin(dPos * PI2 * _frequency + _alphaError);
                double dFreq = dPos / dPeriod + q1;
                double r = dFreq - (long) dFreq;

                double dValue;
                double fGain;

                if (_fadeOut && !_fadeIn)
                {
                    double fV1 = 0d;
                    if (_fadeOutCounter >= _settings._release)
                    {
                        fV1 = 0d;
                        _bOn = false;
                    }
                    else fV1 = 1d - (_fadeOutCounter / (double) _settings._release);

                    _fadeOutCounter++;

                    dValue = (r * 2d * maxA - maxA) * fV1;
                    fGain = _settings._sustain;
                }
                else if (_fadeIn)
                {
                    if (_fadeInCounter >= _settings._attack)
                    {
                        _fadeIn = false;
                        fGain = 1d;
                    }
                    else fGain = _fadeInCounter / (double)_settings._attack;

                    _fadeInCounter++;

                    dValue = r * 2d * maxA - maxA;
                }
                else if (_settings._modulation != 0.0)
                {
                    // Compresses the ramp into the first 1 - modulation/2 of the period and leaves
                    // the rest silent; at modulation 0.5, r above 0.75 gives 0.
                    double f1 = r / (1d - _settings._modulation / 2d);

                    if (f1 >= 1.0)
                        f1 = 0.0;
                    else
                        f1 = (f1 * 2d * maxA - maxA) * _settings._sustain;

                    // quantize the ramp into steps
                    fGain = maxA * 2 / (int) (26d - _settings._modulation * 20d);
                    // fGain is a whole-number step from integer division and dValue counts steps,
                    // so the product is the ramp rounded toward zero. With maxA 19660 and
                    // modulation 0.5 the divisor is 16 and the step is 39320/16 = 2457.
                    dValue = (int) (f1 / fGain);
                }
                else
                {
                    dValue = r * 2d * maxA - maxA;
                    fGain = _settings._sustain;
                }

                short sa = (short) (dValue * fGain);

                _framePos++;
                // After a switch, the sample is recomputed with the new period so the ramp
                // continues at the new pitch at this position. That sample is scaled by _sustain
                // whatever the envelope phase.
                if (_changeF)
                {
                    if (dSin < 0)
                    {
                        _wasNegative = true;
                        return sa;
                    }

                    if (_wasNegative)
                    {
                        changeFrequency(dSin);

                        dPeriod = 1d / _frequency;
                        dFreq = dPos / dPeriod + _settings._faze * dPeriod / PI2;
                        return (short) (((dFreq - (long) dFreq) * 2d * maxA - maxA) * _settings._sustain);
                    }
                }

                return sa;
            }

            final short maxA = _currentMaxA;
            double dSin = Math.sin(_framePos * F_SAMPLE_RATE * PI2 * _frequency + _alphaError + _settings._faze);

            if (_settings._modulation != 0.0)
            {
                // Quantizes the sine to steps of 1/(int)(60 - 50 × modulation) and scales the
                // negative half by modulation/2 + 0.5. At 0.5 the step is 1/35 and negatives scale
                // by 0.75. The cast truncates toward zero, so values within one step of 0 become
                // 0.
                double dStep = 1d / (int) (60d - _settings._modulation * 50d);
                dSin = (int) (dSin / dStep) * dStep;
                if (dSin < 0d)
                    dSin *= _settings._modulation / 2d + 0.5d;
            }

            double dFrame;

            if (_fadeOut && !_fadeIn)
            {
                double fV1 = 0d;
                if (_fadeOutCounter >= _settings._release)
                {
                    fV1 = 0d;
                    _bOn = false;
                }
                else fV1 = 1d - (_fadeOutCounter / (double) _settings._release);

                _fadeOutCounter++;

                dFrame = maxA * dSin * _settings._sustain * fV1;
            }
            else if (_fadeIn)
            {
                if (_fadeInCounter >= _settings._attack)
                    _fadeIn = false;
                else fV = _fadeInCounter / (double)_settings._attack;

                _fadeInCounter++;

                dFrame = maxA * dSin * fV;
            }
            else dFrame = maxA * dSin * _settings._sustain;

            short sa = (short) dFrame;

            _framePos++;

            // This path tests the scaled sample sa, not dSin, so a sample that rounds to 0 counts
            // as non-negative.
            if (_changeF)
            {
                if (sa < 0)
                {
                    _wasNegative = true;
                    return sa;
                }

                if (_wasNegative)
                {
                    changeFrequency(dSin);
                }
            }

            return sa;
        }

        /**
         * Starting restarts phase at pos and the envelope at the beginning of the attack, applying
         * a pending pitch first; it is refused while the settings are off. Turning off here is
         * immediate, skipping the release; stop is the fading path.
         */
        public void setOn(boolean bOn,long pos)
        {
            if (!_settings._bOn) bOn = false;

            _bOn = bOn;
            if (_bOn)
            {
                if (_changeF) setFrequencyForced(_newfrequency);
                _framePos = pos;
                _startFrame = pos;
                _fadeIn = true;
                _fadeOut = false;
                _fadeOutCounter = 0;
                _fadeInCounter = 0;
                _alphaError = 0;

                _changeF = false;
                _wasNegative = false;
            }
            else reset();
        }

        /**
         * Only starts the release. The voice keeps sounding and turns itself off after _release
         * more samples, counted from when the attack has finished.
         */
        public void stop()
        {
            _fadeOut = true;
            _fadeOutCounter = 0;
        }

        /**
         * No envelope and no sustain, amplitude from the current volume. Each frame's value is
         * added to both channels, and an odd trailing slot is left untouched.
         */
        private void addSinToBuf(double buf[])   //stereo
        {
            int len = buf.length - 1;
            int i = 0;
            final short maxA = getMaxA();

            while(i < len)
            {
                final double frame = _framePos;
                double dSin = Math.sin(frame * F_SAMPLE_RATE * PI2 * _frequency + _alphaError + _settings._faze);
                short sa = (short) (maxA * dSin);

                _framePos++;
                if (_changeF)
                {
                    // The crossing test uses the scaled sample, as in the sine path.
                    if (sa < 0) _wasNegative = true;
                    else
                    if (_wasNegative)
                    {
                        changeFrequency(dSin);
                    }
                }

                buf[i] += sa;
                i++;
                buf[i] += sa;
                i++;
            }
        }

        /**
         * Copies the current volume into the cached amplitude used by the per-sample methods;
         * ComplexGenerator.beforeAdd calls it on each voice.
         */
        protected void setCurrentMaxA()
        {
            _currentMaxA = (short) (_settings._volume * _maxA);
        }

        private short nextSinSample()
        {
            final short maxA = _currentMaxA;
            final long frame = _framePos;
            double fV = 1d;
            double dSin = Math.sin(frame * F_SAMPLE_RATE * PI2 * _frequency + _alphaError + _settings._faze);
            double fRelease = 0d;

            if (_settings._modulation != 0.0)
            {
                double dStep = 1d / (int) (60d - _settings._modulation * 50d);
                dSin = (int) (dSin / dStep) * dStep;
                if (dSin < 0d)
                    dSin *= _settings._modulation / 2d + 0.5d;
            }

            double dFrame;

            // fRelease starts at 0, so the frame on which _bOn drops is already silent.
            if (_fadeOut && !_fadeIn)
            {
                if (_fadeOutCounter >= _settings._release)
                    _bOn = false;
                else fRelease = 1d - (_fadeOutCounter / (double) _settings._release);

                _fadeOutCounter++;

                dFrame = maxA * dSin * _settings._sustain * fRelease;
            }
            else
            {
                // After the attack the gain is _sustain; the frame on which the attack ends still
                // uses 1.
                if (_fadeIn)
                {
                    if (_fadeInCounter >= _settings._attack)
                        _fadeIn = false;
                    else fV = _fadeInCounter / (double)_settings._attack;

                    _fadeInCounter++;
                }
                else fV = _settings._sustain;

                dFrame = maxA * dSin * fV;
            }

            short sa = (short) dFrame;
            _framePos++;
            if (_changeF)
            {
                if (sa < 0)
                {
                    _wasNegative = true;
                    return sa;
                }

                if (_wasNegative)
                {
                    changeFrequency(dSin);
                }
            }
            return sa;
        }

        /**
         * Square from the sign of the sine at full volume, with no envelope; the crossing test
         * uses the unsigned sine value scaled to a short.
         */
        private void addSquireToBuf(double buf[])   //stereo
        {
            final int len = buf.length - 1;
            int i = 0;
            final short maxA = getMaxA();

            while(i < len)
            {
                final double frame = _framePos;

                double dSin = Math.sin(frame * F_SAMPLE_RATE * PI2 * _frequency + _alphaError + _settings._faze);
                short sa = (short) (maxA * dSin);

                _framePos++;
                if (_changeF)
                {
                    if (sa < 0)
                        _wasNegative = true;
                    else
                    if (_wasNegative)
                    {
                        changeFrequency(dSin);
                    }
                }

                short ta = dSin > DOUBLE_PRECISION ? maxA : dSin < DOUBLE_PRECISION ? (short) -maxA : 0;

                buf[i] += ta;
                i++;
                buf[i] += ta;
                i++;
            }
        }

        /**
         * Release and attack levels come straight from _settings._volume × _maxA, while the steady
         * level uses the cached _currentMaxA, so the two can differ until setCurrentMaxA runs.
         */
        private short nextSquireSample()
        {
            final short maxA = _currentMaxA;
            final double frame = _framePos;
            double fV = 1d;
            final double dPos = frame * F_SAMPLE_RATE;
            double dSin = Math.sin(PI2 * dPos * _frequency + _alphaError + _settings._faze);
            _framePos++;
            double fRelease = 0d;

            // Checked before output, so the switching sample still has the old pitch's sign.
            if (_changeF)
            {
                if (dSin < 0)
                    _wasNegative = true;
                else if (_wasNegative)
                {
                    changeFrequency(dSin);
                }
            }

            int iFrame;

            if (_fadeOut && !_fadeIn)
            {
                if (_fadeOutCounter >= _settings._release)
                    _bOn = false;
                else fRelease = 1d - (_fadeOutCounter / (double) _settings._release);

                _fadeOutCounter++;

                if (dSin > DOUBLE_PRECISION)
                    iFrame = (int) (_settings._volume * _maxA * fRelease * _settings._sustain);
                else if (dSin < DOUBLE_PRECISION)
                    iFrame = -(short) (_settings._volume * _maxA * fRelease * _settings._sustain);
                else return 0;
            }
            else if (!_fadeIn)
            {
                double dFrame;

                if (_settings._modulation != 0.0)
                {
                    // pulse width follows the modulation
                    double dPeriod = 1d / _frequency;
                    double dHalf = dPeriod / 2d;
                    if (dPos - (long) (dPos / dPeriod) * dPeriod < dHalf + _settings._modulation * dHalf / 2d)
                        dFrame = maxA * _settings._sustain;
                    else dFrame = -(maxA * _settings._sustain);
                }
                else if (dSin > DOUBLE_PRECISION)
                    dFrame = maxA * _settings._sustain;
                else if (dSin < DOUBLE_PRECISION)
                    dFrame = -(maxA * _settings._sustain);
                else return 0;

                iFrame = (int) dFrame;
            }
            else
            {
                if (_fadeInCounter >= _settings._attack)
                    _fadeIn = false;
                else fV = _fadeInCounter / (double)_settings._attack;

                _fadeInCounter++;

                if (dSin > DOUBLE_PRECISION)
                    iFrame = (int) (_settings._volume * _maxA * fV);
                else if (dSin < DOUBLE_PRECISION)
                    iFrame = -(short) (_settings._volume * _maxA * fV);
                else return 0;
            }

            return (short) iFrame;
        }

        /**
         * dPeriod and q1 are worked out once per buffer and recomputed only after a pitch switch
         * inside the loop.
         */
        private void addUpToBuf(double[] buf)
        {
            final int len = buf.length - 1;
            int i = 0;

            final short maxA = getMaxA();

            double dFreq = 0d;
            double dPeriod = 1d / _frequency;
            double q1 = _settings._faze * dPeriod / PI2;

            while(i < len)
            {
                final double dPos = _framePos * F_SAMPLE_RATE;
                double dSin = Math.sin(dPos * PI2 * _frequency + _alphaError);

                dFreq  = dPos / dPeriod + q1;
                short sa = (short) ((dFreq - (long)dFreq) * 2d * maxA - maxA);

                _framePos++;
                if (_changeF)
                {
                    if (dSin < 0)
                    {
                        _wasNegative = true;
                    }
                    else if (_wasNegative)
                    {
                        changeFrequency(dSin);

                        // After the switch, the sample at this same position is recomputed so the
                        // ramp continues at the new period.
                        dPeriod = 1d / _frequency;
                        q1 = _settings._faze * dPeriod / PI2;
                        dFreq  = dPos / dPeriod + q1;
                        sa = (short) ((dFreq - (long)dFreq) * 2d * maxA - maxA);
                    }
                }

                buf[i] += sa;
                i++;
                buf[i] += sa;
                i++;
            }
        }

        /**
         * Same ramp, modulation steps and switching rules as the ramp branch of nextFastSample.
         */
        private short nextUpSample()
        {
            final short maxA = _currentMaxA;
            final long frame = _framePos;

            double dPeriod = 1d / _frequency;
            double q1 = _settings._faze * dPeriod / PI2;

            final double dPos = frame * F_SAMPLE_RATE;
            double dSin = Math.sin(dPos * PI2 * _frequency + _alphaError);

            double dFreq  =  dPos / dPeriod + q1;
            double r = dFreq - (long) dFreq;

            double dValue;
            double fGain;

            if (_fadeOut && !_fadeIn)
            {
                double fV = 0d;
                if (_fadeOutCounter >= _settings._release)
                {
                    fV = 0d;
                    _bOn = false;
                }
                else fV = 1d - (_fadeOutCounter / (double) _settings._release);

                _fadeOutCounter++;

                dValue = (r * 2d * maxA - maxA) * fV;
                fGain = _settings._sustain;
            }
            else if (_fadeIn)
            {
                if (_fadeInCounter >= _settings._attack)
                {
                    _fadeIn = false;
                    fGain = 1d;
                }
                else fGain = _fadeInCounter / (double)_settings._attack;

                _fadeInCounter++;

                dValue = r * 2d * maxA - maxA;
            }
            else if (_settings._modulation != 0.0)
            {
                double f1 = r / (1d - _settings._modulation / 2d);

                if (f1 >= 1.0)
                    f1 = 0.0;
                else
                    f1 = (f1 * 2d * maxA - maxA) * _settings._sustain;

                // quantize the ramp into steps
                fGain = maxA * 2 / (int) (26d - _settings._modulation * 20d);
                dValue = (int) (f1 / fGain);
            }
            else
            {
                dValue = r * 2d * maxA - maxA;
                fGain = _settings._sustain;
            }

            short sa = (short) (dValue * fGain);

            _framePos++;

            if (_changeF)
            {
                if (dSin < 0)
                {
                    _wasNegative = true;
                    return sa;
                }

                if (_wasNegative)
                {
                    changeFrequency(dSin);

                    dPeriod = 1d / _frequency;
                    dFreq  =  dPos / dPeriod + _settings._faze * dPeriod / PI2;
                    return (short) (((dFreq - (long)dFreq) * 2d * maxA - maxA) * _settings._sustain);
                }
            }

            return sa;
        }

    }

    /**
     * Sums three voices. Its own fields track on and fade-out state, and its super settings are
     * settings1, which _generator1 also reads. Pitch and phase calls are forwarded to the voices
     * rather than kept here.
     */
    public static class ComplexGenerator extends Generator
    {
        private Generator _generator1 = null;
        private Generator _generator2 = null;
        private Generator _generator3 = null;

        public ComplexGenerator(GeneratorSettings settings1,GeneratorSettings settings2,GeneratorSettings settings3,int sampleRate)
        {
            super(settings1, sampleRate);
            _generator1 = new Generator(settings1, sampleRate);
            _generator2 = new Generator(settings2, sampleRate);
            _generator3 = new Generator(settings3,sampleRate);
        }

        @Override
        public void setFrequencyForced(double dF)
        {
            _generator1.setFrequencyForced(dF);
            _generator2.setFrequencyForced(dF);
            _generator3.setFrequencyForced(dF);
        }

        @Override
        public void setFrequency(double dF)
        {
            _generator1.setFrequency(dF);
            _generator2.setFrequency(dF);
            _generator3.setFrequency(dF);
        }

        @Override
        public void reset()
        {
            _generator1.reset();
            _generator2.reset();
            _generator3.reset();
        }

        @Override
        public void addToBuf(double buf[])   //stereo
        {
            // Each voice still checks its own settings, so a voice whose settings are off adds
            // nothing.
            if (!_bOn) return;

            _generator1.addToBuf(buf);
            _generator2.addToBuf(buf);
            _generator3.addToBuf(buf);

            // The wrapper switches itself off only when all three voices have finished their
            // release.
            if (_fadeOut)
            {
                if (!_generator1._bOn && !_generator2._bOn && !_generator3._bOn)
                    _bOn = false;
            }
        }

        /**
         * Must be called for volume edits to reach nextFastSample, which reads each voice's cached
         * amplitude.
         */
        public void beforeAdd()
        {
            _generator1.setCurrentMaxA();
            _generator2.setCurrentMaxA();
            _generator3.setCurrentMaxA();
        }

        /**
         * Sum of three short values returned as int, so it can reach three times full scale. It
         * does not check its own _bOn; each voice checks its own.
         */
        @Override
        public int nextSample()
        {
            int iFrame = 0;
            iFrame += _generator1.nextFastSample();
            iFrame += _generator2.nextFastSample();
            iFrame += _generator3.nextFastSample();

            if (_fadeOut)
            {
                if (!_generator1._bOn && !_generator2._bOn && !_generator3._bOn)
                    _bOn = false;
            }
            return iFrame;
        }

        /**
         * Its own flag follows bOn even when settings1 is off, while each voice applies its own
         * settings check.
         */
        @Override
        public void setOn(boolean bOn, long pos)
        {
            _bOn = bOn;
            _generator1.setOn(bOn, pos);
            _generator2.setOn(bOn, pos);
            _generator3.setOn(bOn, pos);

            if (_bOn)
            {
                _fadeOut = false;
            }
            else reset();
        }

        @Override
        public void stop()
        {
            _fadeOut = true;
            _generator1.stop();
            _generator2.stop();
            _generator3.stop();
        }
    }

    public static class GeneratorSettings
    {
        public static final int TYPE_SINE = 0;
        public static final int TYPE_SQUIRE = 1;
        public static final int TYPE_UP = 2;
        public static final int TYPE_STRING = 3;
        /**
         * Detune range; at the limit, detuneFrequency shifts by f/32, about 3.1%.
         */
        public static final int DETUNE_MIN = -50;
        public static final int DETUNE_MAX = 50;

        protected boolean _bOn = false;

        /**
         * Multiplier of full scale; setVolume stores it without clamping.
         */
        protected double _volume = 0.5;
        protected int _type = TYPE_SINE;
        protected int _release = 100;   //in frames
        protected int _attack = 200;    //in frames


        /**
         * First and second parts of the attack, split by setAttack; the string fade-in changes
         * shape at _attackStart.
         */
        protected int _attackStart  = 100;    //in frames
        protected  int _attackEnd = 100;
        protected  double _sustain = 1.0;

        /**
         * Phase in radians, limited to 0..2π by setFaze.
         */
        protected  double _faze = 0d;
        /**
         * Shape parameter: pulse width for the square, step count for the sine and ramp, and hump
         * height for the string in nextFastSample; 0 turns these changes off except for the string
         * hump.
         */
        protected double _modulation = 0.0;

        /**
         * Interval offset; only the eight values handled by getFrequencyByTone change the pitch.
         */
        protected int _tone = 0;
        protected int _detune = 0;

        public void setOn(boolean bOn) { _bOn = bOn; }

        public void setType(int iType) { _type = iType; }
        public void setVolume(double dVolume) { _volume = dVolume; }

        public double getModulation()
        {
            return _modulation;
        }

        public void setModulation(double dValue)
        {
            _modulation = dValue;
        }

        public double getVolume()
        {
            return _volume ;
        }

        public int getWaveType()
        {
            return _type;
        }

        public void setDetune(int iDetune)
        {
            _detune = iDetune;
            // Clamped to the range, e.g. -80 becomes -50.
            if (_detune < DETUNE_MIN) _detune = DETUNE_MIN;
            if (_detune > DETUNE_MAX) _detune = DETUNE_MAX;
        }

        public int getDetune()
        {
            return _detune;
        }

        /**
         * Adds detune/50 of one 32nd of the frequency: 220 Hz with detune -5 gives 220 + 6.875/50
         * × -5 = 219.3125 Hz.
         */
        public double detuneFrequency(double dFreq)
        {
            double dAdd = dFreq / 32d;
            return dFreq + dAdd / DETUNE_MAX * _detune;
        }

        public int getToneVariations() { return 8; }

        /**
         * Indices outside 0–7 leave the tone unchanged.
         */
        public void setToneByIndex(int index)
        {
            switch(index)
            {
                case 0:
                    setTone(-12);
                    break;
                case 1:
                    setTone(-7);
                    break;
                case 2:
                    setTone(-4);
                    break;
                case 3:
                    setTone(0);
                    break;
                case 4:
                    setTone(5);
                    break;
                case 5:
                    setTone(7);
                    break;
                case 6:
                    setTone(12);
                    break;
                case 7:
                    setTone(24);
                    break;
            }
        }

        protected void setTone(int nTone)
        {
            _tone = nTone;
        }

        public int getTone()
        {
            return _tone;
        }

        /**
         * Tones outside the list map to index 0, the same index as -12.
         */
        public int getToneIndex()
        {
            switch(_tone)
            {
                case -12: return 0;
                case -7: return 1;
                case -4: return 2;
                case 0: return 3;
                case 5: return 4;
                case 7: return 5;
                case 12: return 6;
                case 24: return 7;

            }
            return 0;
        }

        /**
         * Multiplies by a fixed ratio per tone, then applies detune: tone -7 turns 220 Hz into
         * about 146.67 Hz, and 24 into 880 Hz. Unlisted tones keep the frequency.
         */
        public double getFrequencyByTone(double dF)
        {
            switch(_tone)
            {
                case -12: dF = dF / 2d; break;
                case -7: dF = dF * 2d / 3d; break;
                case -4: dF = dF * 4d / 5d; break;
                case 0: break;
                case 5: dF = dF * 4d / 3d; break;
                case 7: dF = dF * 3d / 2d; break;
                case 12: dF = dF * 2d; break;
                case 24: dF = dF * 4d; break;
            }
            return detuneFrequency(dF);
        }

        /**
         * Values out of range, including anything below 0.00001, are reset to 0 rather than
         * clamped or wrapped.
         */
        public void setFaze(double dValue)
        {
            if (dValue < DOUBLE_PRECISION) dValue = 0d;
            if (dValue > PI2) dValue = 0d;

            _faze = dValue;
        }

        public  double getFaze()
        {
            return _faze;
        }

        protected GeneratorSettings()
        {
        }

        public void setRelease(int nRelease) { _release = nRelease; }

        /**
         * Splits the attack into its first half and the remainder: 161 gives 80 and 81.
         */
        public  void setAttack(int nAttack)
        {
            _attack = nAttack;
            _attackStart = nAttack / 2;
            _attackEnd = nAttack - _attackStart;
        }

        /**
         * Clamped to 0..1.
         */
        public void setSustain(double sSustain)
        {
            if (sSustain < 0) sSustain = 0;
            if (sSustain > 1) sSustain = 1;

            _sustain = sSustain;
        }

    }

    /**
     * Estimates how many samples separate a block passed in from matching audio kept in
     * OutHistory, then uses that delay to subtract the delayed history from later blocks.
     * findFeedbackOffset gathers ten estimates; once ready, removeFeedback subtracts the history
     * at the chosen offset.
     */
    protected static class FeedbackCanceller
    {
        /**
         * Delay in samples used by removeFeedback; 0 until ten estimates have been combined.
         */
        protected int _feedbackOffset = 0;
        protected boolean _ready = false;

        /**
         * Raw estimates, filled in order; _offsetIndex counts them.
         */
        protected int [] _offsets = new int[10];
        protected int _offsetIndex = 0;
        protected int _searchOffsetStart = 0;
        /**
         * Upper bound on the comparison window in samples.
         */
        protected int _maxSectorToSearch = 2000;
        private FeedbackOffsetListener _listener = null;

        public FeedbackCanceller()
        {

        }

        public boolean isReady()
        {
            return _ready;
        }

        public void setFeedbackOffsetListener(FeedbackOffsetListener  listener)
        {
            _listener = listener;
        }

        /**
         * With bPrv, only the gate runs. Otherwise, where output and history share a sign the
         * history sample is subtracted, and opposite signs or zeros are left alone. Then anything
         * under 500 in magnitude is silenced: 3000 against 2600 becomes 400 and then 0, while 3000
         * against -200 stays 3000. len must not exceed either array.
         */
        public void removeFeedback(short [] out,OutHistory history,int len,boolean bPrv)
        {
            if (out == null || history == null) return;

            int v = 0;

            // samples quieter than 500 are silenced
            if (bPrv)
            {
                for (int i = 0; i < len; i++)
                {
                    v = out[i];
                    if (v < 0) v = -v;

                    if (v < 500)
                        out[i] = 0;
                }
                return;
            }

            // Leaves out untouched when history has no block at this offset.
            short [] buf = history.loadWorkBuf(_feedbackOffset);
            if (buf == null) return;

            for (int i = 0; i < len; i++)
            {
                short s = out[i];
                short o = buf[i];

                if (s<0 && o <0)
                {
                    v = s - o;
                    out[i] = (short)(v);
                }
                else if (s > 0 && o > 0)
                {
                    v = s - o;
                    out[i] = (short)(v);
                }

                v = out[i];
                if (v < 0) v = -v;

                if (v < 500)
                    out[i] = 0;
            }

        }

        /**
         * Each call adds one estimate: the offset with the lowest computeErr over a window of at
         * most 2000 samples, tried at every start that keeps the window inside the work buffer.
         * The work buffer is sized from the first max, and loading starts at _searchOffsetStart,
         * which is 0 until the first call sets it; both use max before the 2000 cap. History is
         * cleared after each estimate. After ten estimates the result is fixed and the listener
         * gets it in milliseconds.
         */
        public void findFeedbackOffset(short [] out,OutHistory history,int max,int sampleRate)
        {
            if (out == null || history == null) return;
            if (!(history.hasWorkBuffer()))
                history.createWorkbuf(max * 3);

            if (_searchOffsetStart == 0) _searchOffsetStart = max;

            short [] buf = history.loadWorkBuf(_searchOffsetStart);
            if (buf == null) return;

            if (max > _maxSectorToSearch)  max =  _maxSectorToSearch;

            // Number of start positions tried; if the work buffer is no longer than the window,
            // the loop does not run and the estimate is 0.
            int maxOffset = buf.length - max;
            int kt = 0;
            double err1 = -1;

            for (int i = 0; i < maxOffset; i++)
            {
                double err = computeErr(i,out,buf,max);
                // err1 < 0 means no candidate yet. The strict comparison keeps the earlier,
                // smaller offset on ties.
                if (err1 < 0 || err < err1)
                {
                    err1 = err;
                    kt = i;
                }
            }

            _offsets[_offsetIndex++] = kt;
            history.clear();

            if (_offsetIndex >= _offsets.length)
            {
                _feedbackOffset = getMostGoodOffset();
                _ready = true;

                if (_listener != null)
                {
                    // Samples to milliseconds in integer math: 3200 samples at 32000 Hz gives 100
                    // ms.
                    int msGap = _feedbackOffset * 1000 / sampleRate;
                    _listener.onFeedBackOffsetSet(msGap);
                }
            }
        }

        /**
         * Spread of one estimate: the mean, in integer division, of its three smallest distances
         * to the entries. For index 0 the self slot counts as 0; for a later index it repeats the
         * distance to the entry just before it.
         */
        private int getErrorForOffset(int index)
        {
            int e1 = -1;
            int e2 = -1;
            int e3 = -1;

            // keeps the previous distance for the offset itself
            int a = 0;
            for (int i = 0; i < _offsets.length; i++)
            {
                if (i != index)
                    a = _offsets[index] - _offsets[i];

                if (a < 0) a = -a;

                if (e1 < 0 || e1 > a)
                {
                    e3 = e2;
                    e2 = e1;
                    e1 = a;
                }
                else if (e2 < 0 || e2 > a)
                {
                    e3 = e2;
                    e2 = a;
                }
                else if (e3 < 0 || e3 > a)
                {
                   e3 = a;
                }
            }

            return (e1 + e2 + e3) / 3;
        }

        /**
         * Averages only the estimates that agree with the others better than average. With nine
         * values near 100 and one at 500, the outlier's spread is near 400, which lifts the mean
         * spread to about 40, so only the nine clustered values are averaged.
         */
        private int getMostGoodOffset()
        {
            int [] err = new int[_offsets.length];
            int s = 0;
            for(int i = 0; i < _offsets.length; i++)
            {
                err[i] = getErrorForOffset(i);
                s += err[i];
            }

            // s becomes the mean spread; only estimates strictly below it are used.
            s /= _offsets.length;
            int z = 0;
            int count = 0;
            for(int i = 0; i < _offsets.length; i++)
            {
                if (err[i] < s)
                {
                    z += _offsets[i];
                    count++;
                }
            }

            // all offsets are equally good
            if (count == 0)
            {
                for(int i = 0; i < _offsets.length; i++)
                    z += _offsets[i];
                count = _offsets.length;
            }

            return z / count;
        }

        /**
         * Mean absolute deviation of out minus the shifted buffer after removing their mean
         * difference, so a constant level offset costs nothing. For example, out 10, 20, 30
         * against 0, 10, 20 has a mean difference of 10 and an error of 0.
         */
        private double computeErr(int offset,short []out,short [] buf,int len)
        {
            double sum = 0;
            for (int i = 0; i < len; i++)
                sum += (out[i] - buf[offset + i]);

            sum /= len;

            double err = 0;
            int a = 0;
            for (int i = 0; i < len; i++)
            {
                a = (int) (out[i] - buf[offset + i] - sum);
                if (a < 0) a = -a;

                err += a;
            }

            return err / len;
        }
    }

    /**
     * Runs generate on whatever thread executes it; AudioThread wraps it.
     */
    protected class AudioRunnable implements Runnable
    {
        @Override
        public void run()
        {
            generate();
        }
    }

    /**
     * The track's periodic notification drives feed; marker callbacks do nothing.
     */
    protected class AudioPosListener implements AudioTrack.OnPlaybackPositionUpdateListener
    {
        @Override
        public void onMarkerReached(AudioTrack audioTrack)
        {

        }

        @Override
        public void onPeriodicNotification(AudioTrack audioTrack)
        {
            feed();
        }

    }

    /**
     * Owns the Looper on which the track's notifications arrive. It prepares the looper, registers
     * the listener with a Handler on it, starts playback and then loops until the looper is quit.
     * Any exception ends the thread silently.
     */
    protected class FeedThread extends Thread
    {
        protected Handler _handler = null;
        /**
         * Notification period in frames, passed to setPositionNotificationPeriod.
         */
        protected int _notifyPeriod = 0;

        public FeedThread(int notifyPeriod)
        {
            _notifyPeriod = notifyPeriod;
        }

        /**
         * Quits the looper of the calling thread, so it ends the feed loop only when called on the
         * feed thread itself, as feed does through stopPrv. On a thread without a looper the
         * exception is caught and ignored.
         */
        public void stopLoop()
        {
            try
            {
                Looper.myLooper().quit();
            }
            catch(Throwable ex)
            {
            }
        }

        @Override
        public void run()
        {
            try
            {
                Looper.prepare();
                // Created after Looper.prepare on this thread, so the callbacks posted through it
                // run here.
                _handler = new Handler();
                initAudioFeed(_handler,_notifyPeriod);
                // Playback starts only after the listener and period are set.
                doStartAudioPlay();
                Looper.loop();
            }
            catch(Throwable ex)
            {
            }
        }
    }

    protected class AudioThread extends Thread
    {
        public AudioThread()
        {
            super(new AudioRunnable());
        }

    }

    /**
     * Replays samples handed in by fillBuffers instead of synthesizing a wave. A ring of 300
     * blocks of 20 ms each (640 samples at 32000 Hz, six seconds in all) carries data from the
     * filling side to nextSample. The two sides are linked only by each block's _isEmpty flag; no
     * lock is taken.
     */
    public static class MicGenerator extends Generator
    {
        /**
         * One block. While empty, _offset is the write position; once full, _isEmpty is false and
         * _offset is the read position. Reading the last sample zeroes the block and marks it
         * empty again.
         */
        static class MicBuffer
        {
            protected boolean _isEmpty = true;
            protected short [] _buf = null;
            protected int _offset = 0;

            protected MicBuffer(int bufLen)
            {
                // A negative length becomes 1.
                if (bufLen < 0) bufLen = 1;
                _buf = new short[bufLen];
                _offset = 0;
                clear();
            }

            protected void clear()
            {
                if (_buf == null) return;

                final int bufLen = _buf.length;

                for (int i = 0; i < bufLen; i++)
                    _buf[i] = 0;

                _offset = 0;
                _isEmpty = true;
            }

            /**
             * Copies from buf[start, end) until the block is full and returns how many samples
             * were copied. It returns 0 without copying while the block holds unread data. A
             * partial fill resumes at _offset on the next call.
             */
            protected int fill(short [] buf,int start,int end)
            {
                if (!_isEmpty) return 0;
                if (buf == null) return 0;

                int bufLen = _buf.length;

                int count = 0;
                for (; (_offset < bufLen) && (start < end);_offset++,count++,start++)
                    _buf[_offset] = buf[start];

                if (_offset >= bufLen)
                {
                    _isEmpty = false;
                    _offset = 0;
                }

                return count;
            }

            /**
             * Same as fill but stores each sample negated, inverting the wave; -32768 stays -32768
             * after the short cast.
             */
            protected int fillDefaze(short [] buf,int start,int end)
            {
                if (!_isEmpty) return 0;
                if (buf == null) return 0;

                int bufLen = _buf.length;

                int count = 0;
                for (; (_offset < bufLen) && (start < end);_offset++,count++,start++)
                    _buf[_offset] = (short)-buf[start];

                if (_offset >= bufLen)
                {
                    _isEmpty = false;
                    _offset = 0;
                }

                return count;
            }

            protected boolean hasNext()
            {
                if (_isEmpty) return false;
                return (_offset < _buf.length);
            }

            /**
             * Checks neither bounds nor emptiness: callers test _isEmpty first, as nextSample
             * does.
             */
            protected short next()
            {
                final short out = _buf[_offset++];
                if (_offset >= _buf.length)
                    clear();

                return out;
            }
        }

        private int _bufTimeLen = 20; //in ms
        private int _bufLen = 0;
        /**
         * Ring of blocks; with 20 ms blocks this holds six seconds of samples.
         */
        private MicBuffer [] _buffers = new MicBuffer[300];
        private int _fillIndex = 0;
        private int _readIndex = 0;
        // the reader waits on block 0 until the filler has filled it
        private boolean _mustWait = true;
        /**
         * When true, fillBuffers stores input negated.
         */
        protected boolean _defaze = false;

        public MicGenerator(GeneratorSettings settings,int sampleRate)
        {
            super(settings,sampleRate);
            // Samples per block in integer math: 640 at 32000 Hz, 882 at 44100 Hz.
            _bufLen = sampleRate * _bufTimeLen / 1000;
            createBuffers();
        }

        private void createBuffers()
        {
            int len = _buffers.length;
            for (int i = 0; i < len; i++)
                _buffers[i] = new MicBuffer(_bufLen);
        }

        /**
         * Input goes into the current block. When a block fills, the fill index moves on, wrapping
         * after 300. If the next block still holds unread data, the rest of this input is dropped.
         * A partly filled block stays current for the next call.
         */
        protected void fillBuffers(short [] buf,int len)
        {
            if (buf == null) return;

            MicBuffer ft = _buffers[_fillIndex];
            int off = 0;
            boolean fi = true;

            if (_defaze)
            {
                while (off < len)
                {
                    while (ft._isEmpty)
                    {
                        off += ft.fillDefaze(buf, off, len);

                        fi = true;

                        if (off >= len) break;
                    }

                    if (ft._isEmpty) continue; //partly filled

                    if (!fi) return;

                    _fillIndex++;
                    if (_fillIndex >= _buffers.length)
                        _fillIndex = 0;

                    ft = _buffers[_fillIndex];
                    if (!ft._isEmpty) return;

                    fi = false;
                }

                return;
            }

            while (off < len)
            {
                while (ft._isEmpty)
                {
                    off += ft.fill(buf, off, len);
                    fi = true;

                    if (off >= len) break;
                }

                if (ft._isEmpty) continue; //partly filled

                if (!fi) return;

                _fillIndex++;
                if (_fillIndex >= _buffers.length)
                    _fillIndex = 0;

                ft = _buffers[_fillIndex];
                if (!ft._isEmpty) return;

                fi = false;
            }

        }

        /**
         * Zeroes every block and sets both indices back to 0 with the reader waiting.
         */
        protected void clearAllBuffers()
        {
            int len = _buffers.length;
            for (int i = 0; i < len; i++)
                _buffers[i].clear();

            _fillIndex = 0;
            _readIndex = 0;
            _mustWait = true;
        }

        @Override
        public void reset()
        {
            clearAllBuffers();
        }

        /**
         * Ignores pos and the settings' on flag, and keeps queued data on start; turning off
         * clears all blocks.
         */
        @Override
        public void setOn(boolean bOn,long pos)
        {
            _bOn = bOn;
            if (_bOn)
            {
                _fadeOut = false;
            }
            else reset();
        }

        /**
         * No release: switches off and discards all queued samples at once.
         */
        @Override
        public void stop()
        {
            _bOn = false;
            reset();
        }

        @Override
        public void addToBuf(double buf[])   //stereo
        {
            if (!_bOn) return;
        }

        /**
         * Returns the next stored sample, or 0 while data is missing, whatever _bOn is. On an
         * empty block it keeps waiting there while _mustWait is set; after a block has just been
         * drained it moves to the next one, and if that is empty too it waits there.
         */
        @Override
        public int nextSample()
        {
            try
            {
                MicBuffer mb = _buffers[_readIndex];
                if (mb._isEmpty)
                {
                    if (_mustWait)
                    {
                        _mustWait = true;
                        return 0;
                    }

                    _readIndex++;
                    if (_readIndex >= _buffers.length)
                        _readIndex = 0;

                    mb = _buffers[_readIndex];
                    if (mb._isEmpty)
                    {
                        _mustWait = true;
                        return 0;
                    }
                }

                _mustWait = false;

                // Reading the last sample clears the block, so the following call advances to the
                // next one.
                return mb.next();
            }
            catch(Throwable ex)
            {
                ex.printStackTrace();
            }

            return 0;
        }
    }

    /**
     * Replaced by the constructor's rate before anything else uses it.
     */
    protected int SAMPLE_RATE = 32000;
    protected static final int FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    protected static final String TEST_NAME = "GeneratedTrack";

    protected static final int CONF = AudioFormat.CHANNEL_OUT_STEREO;
    protected static final int MODE = AudioTrack.MODE_STREAM;
    protected static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;

    protected static final double PI2 = Math.PI * 2;
    /**
     * Threshold shared by the square waves and setFaze.
     */
    protected static double DOUBLE_PRECISION = 0.00001;

    private AudioTrack _audio = null;
    private AudioThread _thread = null;
    private FeedThread _feeder = null;
    /**
     * Minimum track buffer in bytes from getMinBufferSize; the mixer is given a quarter of it, the
     * number of 16-bit stereo frames that fit.
     */
    private int _bufSize = 100;
    private boolean _stopped = false;
    /**
     * The only voice feeding the bus; it replays queued samples and shares _oscillator1's
     * settings.
     */
    private MicGenerator _generator = null;

    /**
     * Three settings slots exposed through getOscillator and saved to preferences; only the first
     * is given to a generator here.
     */
    private GeneratorSettings _oscillator1 = new GeneratorSettings();
    private GeneratorSettings _oscillator2 = new GeneratorSettings();
    private GeneratorSettings _oscillator3 = new GeneratorSettings();

    private Mixer _mixer = null;
    private boolean _isPlaying = false;

    /**
     * Stereo frames written to the bus since the last start; reset by doStartAudioPlay and
     * stopPrv.
     */
    protected long _framePos = 0;
    /**
     * Envelope bounds in frames, set from the sample rate by createGenerators; setAttack and
     * setRelease map 0..1 onto them.
     */
    protected int _minAttack = 100;
    protected int _maxAttack = 200;
    protected int _minRelease = 100;
    protected int _maxRelease = 200;

    protected OutHistory _history = null;

    private boolean _headphonesOn = false;

    /**
     * The history and generator must exist before initAudio, because creating the track switches
     * the generator on and starts the feed thread, which mixes at once.
     */
    public SoundPlayer(Context context,int sampleRate)
    {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        _headphonesOn = false;

        if (am != null)
        {
            try
            {
                // Before Android M only a wired headset is checked. From M on, any output device
                // of the wired, USB or Bluetooth LE headset type, or a Bluetooth LE speaker,
                // counts. Any failure leaves the flag false.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    _headphonesOn = am.isWiredHeadsetOn();
                else
                {
                    AudioDeviceInfo[] infoList = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                    if (infoList != null)
                    {
                        for (AudioDeviceInfo info : infoList)
                        {
                            int t = info.getType();
                            if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                                    t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                                    t == AudioDeviceInfo.TYPE_USB_HEADSET ||
                                    t == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                                    t == AudioDeviceInfo.TYPE_BLE_SPEAKER)
                            {
                                _headphonesOn = true;
                                break;
                            }
                        }
                    }
                }
            }
            catch(Throwable ex)
            {
            }
        }

        SAMPLE_RATE = sampleRate;
        _history = new OutHistory(sampleRate);

        createGenerators();
        initOscillators();
        initAudio();
    }

    public OutHistory history()
    {
        return _history;
    }

    /**
     * Restores the slot defaults, the envelope values and sustain 1, and turns reverb off; any
     * error is swallowed.
     */
    public void resetAll()
    {
        try
        {
            initOscillators();

            // Same envelope defaults as createGenerators.
            int attack = SAMPLE_RATE / 200;
            int release = SAMPLE_RATE / 10;

            _oscillator1.setRelease(release);
            _oscillator1.setAttack(attack);
            _oscillator1.setSustain(1d);

            _oscillator2.setRelease(release);
            _oscillator2.setAttack(attack);
            _oscillator2.setSustain(1d);

            _oscillator3.setRelease(release);
            _oscillator3.setAttack(attack);
            _oscillator3.setSustain(1d);

            _mixer.setReverb(0d);
        }
        catch(Throwable ex)
        {
        }
    }

    public void setFeedbackOffsetListener(FeedbackOffsetListener  listener)
    {
        _feedbackManager.setFeedbackOffsetListener(listener);
    }

    /**
     * Defaults: only the first slot on, as a string wave at volume 0.6. The second is at two
     * thirds of the pitch, and the third is a sine at four times the pitch, detuned slightly down.
     */
    protected void initOscillators()
    {
        GeneratorSettings o1 = _oscillator1;
        GeneratorSettings o2 = _oscillator2;
        GeneratorSettings o3 = _oscillator3;

        o1.setOn(true);
        o1.setDetune(0);
        o1.setModulation(0);
        o1.setVolume(0.6d);
        o1.setType(GeneratorSettings.TYPE_STRING);

        o2.setOn(false);
        o2.setDetune(0);
        o2.setModulation(0);
        o2.setVolume(1);
        o2.setTone(-7);

        o2.setType(GeneratorSettings.TYPE_STRING);

        o3.setOn(false);
        o3.setDetune(-5);
        o3.setModulation(0);
        o3.setVolume(0.45d);
        o3.setTone(24);
        o3.setType(GeneratorSettings.TYPE_SINE);
    }

    /**
     * Preference keys; values saved under other names are not found by loadFromPref.
     */
    private static final String  OSC1_ON = "OSC1_ON";
    private static final String OSC1_VOLUME = "OSC1_VOLUME";
    private static final String OSC1_MODULATION = "OSC1_MOD";
    private static final String OSC1_WAVE = "OSC1_WAVE";
    private static final String OSC1_TONE = "OSC1_TONE";
    private static final String OSC1_DETUNE = "OSC1_DETUNE";

    private static final String  OSC2_ON = "OSC2_ON";
    private static final String OSC2_VOLUME = "OSC2_VOLUME";
    private static final String OSC2_MODULATION = "OSC2_MOD";
    private static final String OSC2_WAVE = "OSC2_WAVE";
    private static final String OSC2_TONE = "OSC2_TONE";
    private static final String OSC2_DETUNE = "OSC2_DETUNE";

    private static final String  OSC3_ON = "OSC3_ON";
    private static final String OSC3_VOLUME = "OSC3_VOLUME";
    private static final String OSC3_MODULATION = "OSC3_MOD";
    private static final String OSC3_WAVE = "OSC3_WAVE";
    private static final String OSC3_TONE = "OSC3_TONE";
    private static final String OSC3_DETUNE = "OSC3_DETUNE";

    private static final String P_ATTACK = "attack";
    private static final String P_SUSTAIN = "sustain";
    private static final String P_RELEASE = "release";

    /**
     * Writes into the editor only; the caller must commit or apply it. Envelope values are stored
     * as 0..1 positions read from the first slot.
     */
    public void saveToPrefs(SharedPreferences.Editor ed)
    {
        if (ed == null) return;

        try
        {
            ed.putBoolean(OSC1_ON, _oscillator1._bOn);
            ed.putFloat(OSC1_VOLUME, (float) _oscillator1.getVolume());
            ed.putFloat(OSC1_MODULATION, (float) _oscillator1.getModulation());
            ed.putInt(OSC1_WAVE, _oscillator1.getWaveType());
            ed.putInt(OSC1_TONE, _oscillator1.getTone());
            ed.putInt(OSC1_DETUNE, _oscillator1.getDetune());

            ed.putBoolean(OSC2_ON, _oscillator2._bOn);
            ed.putFloat(OSC2_VOLUME, (float) _oscillator2.getVolume());
            ed.putFloat(OSC2_MODULATION, (float) _oscillator2.getModulation());
            ed.putInt(OSC2_WAVE, _oscillator2.getWaveType());
            ed.putInt(OSC2_TONE, _oscillator2.getTone());
            ed.putInt(OSC2_DETUNE, _oscillator2.getDetune());

            ed.putBoolean(OSC3_ON, _oscillator3._bOn);
            ed.putFloat(OSC3_VOLUME, (float) _oscillator3.getVolume());
            ed.putFloat(OSC3_MODULATION, (float) _oscillator3.getModulation());
            ed.putInt(OSC3_WAVE, _oscillator3.getWaveType());
            ed.putInt(OSC3_TONE, _oscillator3.getTone());
            ed.putInt(OSC3_DETUNE, _oscillator3.getDetune());

            ed.putFloat(P_ATTACK, (float) getAttack());
            ed.putFloat(P_SUSTAIN, (float) getSustain());
            ed.putFloat(P_RELEASE, (float) getRelease());
        }
        catch(Throwable ex)
        {
        }
    }

    /**
     * Defaults for missing keys differ slightly from initOscillators, e.g. the first slot gets
     * volume 0.7. If a read throws, for instance for a key stored as another type, the slots fall
     * back to initOscillators and the envelope, read last, keeps its previous values.
     */
    public void loadFromPref(SharedPreferences pf)
    {
        if (pf == null) return;

        try
        {
            _oscillator1.setOn(pf.getBoolean(OSC1_ON, true));
            _oscillator1.setVolume(pf.getFloat(OSC1_VOLUME, 0.7f));
            _oscillator1.setModulation(pf.getFloat(OSC1_MODULATION, 0));
            _oscillator1.setType(pf.getInt(OSC1_WAVE, GeneratorSettings.TYPE_STRING));
            _oscillator1.setTone(pf.getInt(OSC1_TONE, 0));
            _oscillator1.setDetune(pf.getInt(OSC1_DETUNE, 0));

            _oscillator2.setOn(pf.getBoolean(OSC2_ON, false));
            _oscillator2.setVolume(pf.getFloat(OSC2_VOLUME, 0.5f));
            _oscillator2.setModulation(pf.getFloat(OSC2_MODULATION, 0));
            _oscillator2.setType(pf.getInt(OSC2_WAVE, GeneratorSettings.TYPE_STRING));
            _oscillator2.setTone(pf.getInt(OSC2_TONE, -7));
            _oscillator2.setDetune(pf.getInt(OSC2_DETUNE, 0));

            _oscillator3.setOn(pf.getBoolean(OSC3_ON, false));
            _oscillator3.setVolume(pf.getFloat(OSC3_VOLUME, 0.5f));
            _oscillator3.setModulation(pf.getFloat(OSC3_MODULATION, 0));
            _oscillator3.setType(pf.getInt(OSC3_WAVE, GeneratorSettings.TYPE_SINE));
            _oscillator3.setTone(pf.getInt(OSC3_TONE, 24));
            _oscillator3.setDetune(pf.getInt(OSC3_DETUNE, 0));

            // Attack 0.05 at 32000 Hz maps to 106 + (int)(0.05 × 15894) = 900 frames.
            setAttack(pf.getFloat(P_ATTACK, 0.05f));
            setSustain(pf.getFloat(P_SUSTAIN, 1));
            setRelease(pf.getFloat(P_RELEASE, 0.1f));
        }
        catch(Throwable ex)
        {
            initOscillators();
        }
    }

    /**
     * At 32000 Hz: attack 160 frames (5 ms), release 3200 (100 ms), attack bounds 106 to 16000 and
     * release bounds 1600 to 16000.
     */
    public void createGenerators()
    {
        int attack = SAMPLE_RATE / 200;
        int release = SAMPLE_RATE / 10;

        _minAttack = SAMPLE_RATE / 300;
        _maxAttack = SAMPLE_RATE / 2;
        _minRelease = SAMPLE_RATE / 20;
        _maxRelease = SAMPLE_RATE / 2;

        _oscillator1.setRelease(release);
        _oscillator1.setAttack(attack);
        _oscillator2.setRelease(release);
        _oscillator2.setAttack(attack);
        _oscillator3.setRelease(release);
        _oscillator3.setAttack(attack);

        // The generator reads _oscillator1 live, so later edits to that slot reach it.
        _generator = new MicGenerator(_oscillator1,SAMPLE_RATE);
    }

    public boolean isAnyGeneratorOn()
    {
        if (_generator._bOn)
            return true;
        return false;
    }

    public GeneratorSettings getOscillator(int index)
    {
        if (index == 0) return _oscillator1;
        if (index == 1) return _oscillator2;
        if (index == 2) return _oscillator3;
        return null;
    }

    public Generator getGenerator()
    {
        return _generator;
    }

    /**
     * Empties the queued sample ring; errors are printed and swallowed.
     */
    public void resetGenerators()
    {
        try
        {
            _generator.reset();
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the mixer and the track; exceptions are printed and swallowed.
     */
    public void initAudio()
    {
        try
        {
            _bufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, CONF, FORMAT);

            _mixer = new Mixer(_bufSize / 4,SAMPLE_RATE);

            _mixer.setRelease(SAMPLE_RATE / 100);
            _mixer.setAttack(SAMPLE_RATE / 200);

            // Half the bus length; createAudioTrack doubles it again, so the track notifies once
            // per bus length in frames.
            createAudioTrack(_mixer.getBusLen() / 2  );
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the streaming track from the minimum buffer size, switches the generator on at frame
     * 0 and starts a low-priority FeedThread, which registers the listener and starts playback
     * from its own looper.
     */
    protected synchronized void createAudioTrack(int notifyMarkerPeriod)
    {
        _audio = new AudioTrack(STREAM_TYPE, SAMPLE_RATE, CONF, FORMAT, _bufSize, MODE);
        if (_audio.getState() != AudioTrack.STATE_INITIALIZED)
        {
            // released and dropped, so that play() builds a new one
            _audio.release();
            _audio = null;
            return;
        }
        _generator.setOn(true, 0l);
        _feeder = new FeedThread(notifyMarkerPeriod * 2);
        _feeder.setPriority(Thread.MIN_PRIORITY);
        _feeder.start();
    }

    /**
     * Keeps the existing track and replaces only the feed thread; the new thread registers the
     * listener again and primes the track through doStartAudioPlay.
     */
    protected synchronized void restartAudioTrack(int notifyMarkerPeriod)
    {
        if (_audio.getState() != AudioTrack.STATE_INITIALIZED) return;

        // the old feed thread's loop ends, as the new thread takes the track's notifications
        _feeder._handler.getLooper().quit();
        _feeder = new FeedThread(notifyMarkerPeriod * 2);
        _feeder.start();
    }

    /**
     * Notifications are delivered on the given handler's thread, with the period in frames.
     */
    protected void initAudioFeed(Handler handler,int notifyMarkerPeriod)
    {
        _audio.setPlaybackPositionUpdateListener(new AudioPosListener(),handler);
        _audio.setPositionNotificationPeriod(notifyMarkerPeriod);
    }

    /**
     * Primes the track with five blocks. Clearing _stopped lets stopPrv tear this track down later.
     */
    public synchronized void generate()
    {
        if (_audio == null) return;

        try
        {
            loadAudioBuffer();
            short[] buffer_s = getAudio();
            _audio.play();
            _audio.write(buffer_s, 0, buffer_s.length);

            loadAudioBuffer();
            buffer_s = getAudio();
            _audio.write(buffer_s, 0, buffer_s.length);

            loadAudioBuffer();
            buffer_s = getAudio();
            _audio.write(buffer_s, 0, buffer_s.length);

            loadAudioBuffer();
            buffer_s = getAudio();
            _audio.write(buffer_s, 0, buffer_s.length);

            loadAudioBuffer();
            buffer_s = getAudio();
            _audio.write(buffer_s, 0, buffer_s.length);

            _stopped = false;
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Writes four copies of the mixer's silent block, leaving history untouched.
     */
    private synchronized void feedZero()
    {
        short[] buffer_s = _mixer.getZeroAudio();
        int len = buffer_s.length;
        _audio.write(buffer_s, 0, len);
        _audio.write(buffer_s, 0, len);
        _audio.write(buffer_s, 0, len);
        _audio.write(buffer_s, 0, len);
    }

    /**
     * Runs on the feed thread once per notification. It writes four freshly mixed blocks and
     * records each in history, so that history holds what was handed to the track. In stream mode
     * AudioTrack.write blocks until the data fits, which paces this thread.
     */
    private synchronized void feed()
    {
        if (_audio == null) return;

        loadAudioBuffer();

        short[] buffer_s = getAudio();

        _audio.write(buffer_s, 0, buffer_s.length);
        _history.fillBuffers(buffer_s,buffer_s.length);

        loadAudioBuffer();
        buffer_s = getAudio();

        _audio.write(buffer_s, 0, buffer_s.length);
        _history.fillBuffers(buffer_s,buffer_s.length);

        loadAudioBuffer();
        buffer_s = getAudio();

        _audio.write(buffer_s, 0, buffer_s.length);
        _history.fillBuffers(buffer_s,buffer_s.length);

        loadAudioBuffer();
        buffer_s = getAudio();

        _audio.write(buffer_s, 0, buffer_s.length);
        _history.fillBuffers(buffer_s,buffer_s.length);

        // Once the mixer reports it is out, the track is torn down and _audio set to null, so
        // later feeds return at once until play builds a new track.
        if (_mixer.isOut())
        {
            stopPrv();
            return;
        }
    }

    private FeedbackCanceller _feedbackManager = new FeedbackCanceller();

    private short [] getAudio()
    {
         return  _mixer.getAudioDataCleanAndReverb();
    }

    /**
     * _stopped blocks a second teardown of the same track. The track is paused and flushed before
     * stop and release so queued audio is discarded rather than played out.
     */
    private void stopPrv()
    {
        // Reached from feed on the feed thread, so stopLoop quits that thread's looper after the
        // track is released.
        try
        {
            if (!_stopped)
            {
                _framePos = 0l;
                _stopped = true;
                _isPlaying = false;

                if (_audio != null)
                {
                    _audio.pause();
                    _audio.flush();
                    _audio.stop();
                    _audio.release();
                    _feeder.stopLoop();
                    _audio = null;
                }
            }
        }
        catch(Throwable ex)
        {
        }
    }

    /**
     * Clears the bus, then pulls one sample from the generator for each stereo frame; an odd
     * trailing slot is not written.
     */
    protected void loadAudioBuffer()
    {
        final MicGenerator sg = _generator;
        Mixer mixer = _mixer;

        mixer.clearBus();

        double [] sbuf = mixer.getBus();

        int len = sbuf.length - 1;

        int i = 0;

        // the same sample goes to both stereo channels
        while(i < len)
        {
            sbuf[i] = sbuf[i + 1] = sg.nextSample();
            _framePos++;
            i += 2;
        }
    }

    /**
     * Empties queued input first. It then builds a track if none exists, for example after a
     * teardown, or otherwise replaces the feed thread on the existing one. Errors are swallowed.
     */
    public void play()
    {
        resetGenerators();

        try
        {
            if (_audio == null)
            {
                createAudioTrack(_mixer.getBusLen() / 2);
                return;
            }

            restartAudioTrack(_mixer.getBusLen() / 2);
        }
        catch(Throwable ex)
        {

        }
    }

    /**
     * Called on the feed thread after the listener is set.
     */
    protected void doStartAudioPlay()
    {
        _framePos = 0l;
        _isPlaying = true;
        _mixer.start();

        generate();   //prime the track with data
    }


    /**
     * The same teardown as stopPrv, without the _stopped guard; errors are swallowed.
     */
    @Override
    public void finalize()
    {
        try
        {
            if (_audio != null)
            {
                _isPlaying = false;

                _audio.pause();
                _audio.flush();
                _audio.stop();
                _audio.release();
                _audio = null;
                _feeder.stopLoop();
                _feeder = null;
            }
        }
        catch(Throwable ex)
        {
        }
    }

    /**
     * Leaves the track running: it asks the mixer to stop, and feed tears the track down once the
     * mixer reports it is out.
     */
    public void stop()
    {
        _mixer.stop();
        _mixer.resetLimit();
        _isPlaying = false;
    }

    public long framePos() { return _framePos; }

    public void setPitchChange(double dPitchChange)
    {
        try
        {
            if (_mixer != null)
            _mixer.setPitchChange(dPitchChange);
        }
        catch(Throwable ex)
        {
        }
    }

    public boolean isPlaying() { return _isPlaying; }

    public void onGeneratorStopped()
    {
            if (_mixer == null) return;

            _mixer.resetLimit();
    }

    /**
     * 0 gives _minAttack and 1 gives _maxAttack; 0.5 at 32000 Hz gives 106 + 7947 = 8053 frames
     * for all three slots.
     */
    public void setAttack(double dValue)
    {
        if (dValue < 0.0) dValue = 0.0;
        if (dValue > 1.0) dValue = 1.0;

        int diff = _maxAttack - _minAttack;
        int attack = _minAttack + (int)(dValue * diff);

        _oscillator1.setAttack(attack);
        _oscillator2.setAttack(attack);
        _oscillator3.setAttack(attack);
    }

    /**
     * Inverse of setAttack, read from the first slot; the 160-frame default reads back as about
     * 0.0034.
     */
    public double getAttack()
    {
        int diff = _maxAttack - _minAttack;
        return (double)(_oscillator1._attack - _minAttack)/diff;
    }

    /**
     * 0.1 at 32000 Hz gives 1600 + 1440 = 3040 frames.
     */
    public void setRelease(double dValue)
    {
        if (dValue < 0.0) dValue = 0.0;
        if (dValue > 1.0) dValue = 1.0;

        int diff = _maxRelease - _minRelease;

        int release = _minRelease + (int)(dValue * diff);

        _oscillator1.setRelease(release);
        _oscillator2.setRelease(release);
        _oscillator3.setRelease(release);
    }

    /**
     * The 3200-frame default reads back as about 0.111.
     */
    public double getRelease()
    {
        int diff = _maxRelease - _minRelease;
        return (double)(_oscillator1._release - _minRelease)/diff;
    }

    /**
     * Written to all three slots; getSustain reads only the first.
     */
    public void setSustain(double dValue)
    {
        if (dValue < 0.0) dValue = 0.0;
        if (dValue > 1.0) dValue = 1.0;
        _oscillator1.setSustain(dValue);
        _oscillator2.setSustain(dValue);
        _oscillator3.setSustain(dValue);
    }

    public double getSustain()
    {
        return _oscillator1._sustain;
    }

    public void setReverb(double dValue)
    {
        if (_mixer == null) return;

        _mixer.setReverb(dValue);
    }

    public double getReverb()
    {
        if (_mixer == null) return 0;
        return _mixer.getReverb();
    }

    /**
     * Entry point for samples to play: they are queued in the generator's ring and reach the
     * output as nextSample gets to them.
     */
    public void fillBuffers(short [] buf,int len)
    {
        if (_generator == null) return;
        _generator.fillBuffers(buf,len);
    }

    public void setDry(double dValue)
    {
        if (_mixer == null) return;

        _mixer.setDry(dValue);
    }

    public void setEfx(double dValue)
    {
        if (_mixer == null) return;

        _mixer.setEfx(dValue);
    }

}
