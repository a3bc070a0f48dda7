package com.velmevel.voiceeffect.recorder;

/**
 * Класс находит доминирующую частоту (высоту) звука, основываясь на том, что
 * в периодическом сигнале участки, отстоящие друг от друга на период
 * "настоящей" частоты, совпадают.
 * 
 * Для нахождения частоты используется базовая автокорреляция: 
 * - бежим по частотам в искомом диапазоне, и для каждой частоты:
 * - из сигнала вырезаем отрезок, равный по длине "периоду" данной частоты
 * - находим "ошибку" - среднее абсолютное отклонение разности между вырезанным 
 *   отрезком и следующим за ним участком сигнала (за вычетом средней разности)
 * - из всех значений ошибок находим минимум; частота, для которой получено минимальное 
 *   значение ошибки - это и есть базовая частота
 * - если минимальная ошибка больше средней ошибки, умноженной на _errorK,
 *   частота считается не найденной (возвращается 0)
 */
public class Autocorrelation {
	
	private short [] _data = null;
	private int     _size = 0;

	private double _startF = 70;   //искомый диапазон   - 70-470, например
	private double _endF   =   470;
	
	private int _samplesPerSecond = 22050;
	
	int _bitsPerS = 16;
	
	private short [] _waveArray = null;
	private int      _waveArraySize = 0;
	
	private int      _offset = 0;
	
	protected double _error = 0.0;
	private float    _errorK = 0.8f;
	
	public void init(double StartF, double EndF, int SamplesPerSeconds, int bitsPerS)
	{
		_startF = StartF;
		_endF = EndF;
		_samplesPerSecond = SamplesPerSeconds;
		_bitsPerS = bitsPerS;
		if ((_bitsPerS == 16) && (SamplesPerSeconds < 30000))
		{
			_errorK = 0.8f;
		}else
		if (_bitsPerS == 8)
		{
			_errorK = 1.0f;
		}
		else
		if (SamplesPerSeconds > 30000)
			_errorK = 0.68f;
		// The lowest frequency has the longest period, so every period tried later fits in this
		// array.
		_waveArray = new short[getWaveLenInSamples(StartF)];
	}
	
	public int getNeededFrameLen()
	{
		// Two periods of the lowest frequency plus one sample, e.g. 22050 / 70 = 315 gives 631.
		int minFSamples     = getWaveLenInSamples(_startF);
		return minFSamples * 2 + 1;
	}
	
	public Autocorrelation()
	{
	}
	
	private int getWaveLenInSamples(double F)
	{
		return (int)(_samplesPerSecond / F);
	}
	
	public void setRangeToSearch(double startF, double endF)
	{
		_startF = startF;
		_endF = endF;
		// the window holds the longest period of the new range, as init makes it
		_waveArray = new short[getWaveLenInSamples(startF)];
	}

	/**
	 * отработка автокорреляции для данного фрейма, находим дом. частоту
	 * @param data данные от семплера
	 * @param offset смещение в массиве
	 * @param size размер данных
	 * @return найденная частота или 0, если частота не найдена
	 */
	
	public double findMainFrequency(short [] data, int offset, int size)
	{
		// Returns 0 when data is null, so a caller cannot tell this from "no pitch found".
		_data = data;
		_size = size;
		
		if (_data == null)
			return 0;

		double F = _startF;
		_offset = offset;
		_waveArraySize = 0;
		
		double minError = -1;
		double minF = 0.0;
		
		double averageError = 0.0;
		double c = 0;

		while (F < _endF)
		{
			double error = computeErr(F);
			if ( (minError < 0) || (error < minError))
			{
				minError = error;
				minF = F;
			}
			averageError = averageError + error;
			c++;
			// следующая частота - та, у которой период короче на целое число семплов
			int N = 1;
			double F1 = F;
			while (F1 == F)
			{
				// Step to the next whole-sample period, e.g. 315 samples at 70 Hz gives 22050 /
				// 314 ≈ 70.22 Hz next.
				F1 = (double)_samplesPerSecond / (_waveArraySize - N);
				N++;
			}
			F = F1;
		}

		averageError = averageError / c;
		_error = minError;
		
		// Reject the best match unless it is clearly below the average error for the range.
		if (minError > _errorK * averageError )
		{
			minF = 0;
		}

		return minF;
	}

	private double computeErr(double F)
	{
		double error = 0.0;
		
		int lenSamples = (int)(_samplesPerSecond / F);
		if (lenSamples > _waveArray.length)
			lenSamples = _waveArray.length;
		
		// Periods only get shorter, so the stored window is truncated and no samples are copied
		// again.
		if (_waveArraySize > lenSamples)
			_waveArraySize = lenSamples;
			
		for(int i = _waveArraySize; i < lenSamples; i++)
			_waveArray[i] = _data[_offset + i];
		
		_waveArraySize = lenSamples;
		
		int len = lenSamples;
		// If the frame cannot hold two full periods, compare only the samples left after the first
		// one.
		if (_offset + 2*lenSamples >= _size)
			len = _size - (_offset + lenSamples);
			
		//middle error
		double diffSumm = 0.0;
		for(int i = 0; i < len; i++)
		{
			diffSumm = diffSumm + (_data[_waveArraySize + i + _offset] - _waveArray[i]);
		}
		
		// The mean difference is removed so a constant level shift between the segments adds no
		// error.
		double middle = diffSumm / len;

		for(int i = 0; i < len; i++)
		{
				int diff = (int)(_data[_waveArraySize + i + _offset] - _waveArray[i] - middle); 
				if (diff < 0) diff = -diff;
				error = error + diff;
		}
		error = error / len;
		
		return error; 
	}

	public double getStartF() {
		return _startF;
	}
	
	public double getEndF() {
		return _endF;
	}
	
}
