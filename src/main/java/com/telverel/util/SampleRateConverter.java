/*
 * Resamples PCM audio by linear interpolation and writes the result as 16-bit shorts to an
 * optional AudioTrack. Rate, channel and sample-width settings come from init, or, while they are
 * still unset, from the arguments of the public SRC. stop clears them so the next SRC call takes
 * them again. Each call converts one buffer on its own: the interpolation state is rebuilt per
 * call, so no samples carry over between buffers.
 */
package com.telverel.util;

import android.media.AudioTrack;
import android.util.Log;

import com.telverel.receiverutil.Define;

public class SampleRateConverter
{
	private AudioTrack	mAudioTrack = null;

	double	F = 0.0, Fn = 0.0;
	double 	FullScale = 32768.0;	// 16-bit samples are kept as fractions of this
	int		m_BitsPerSample;	// 8, 16
	int		m_Channel;
	int		data_size;

	int		inIdx, dataIdx, data_len, outlen;
	int		Ceil, Floor, idx, res;
	
	long outSampleRate, inSampleRate;

	public SampleRateConverter()
	{
		m_BitsPerSample	= 0;
		m_Channel		= 0;
		data_size		= 0;
		outSampleRate	= 0;
		inSampleRate	= 0;
		Fn				= 0.0;
		F				= 0.0;

		idx				= 0;
		Floor			= 0;
		Ceil			= 0;
		outlen			= 0;
		data_len		= 0;
		res				= 0;
		dataIdx			= 0;
		inIdx			= 0;
	}
	
	/**
	 * Accepts only 1 or 2 channels and 8 or 16 bits. On any other value it logs a warning and
	 * leaves every setting as it was.
	 */
	public void init( int inSamplerate, int inChannel, int outSamplerate, int bitsPerSample)
	{
		if (inChannel >= 1 && inChannel <= 2)
		{
			if (bitsPerSample == 8 || bitsPerSample == 16)
			{
				m_Channel		= inChannel;			// mono: 1, stereo: 2
				m_BitsPerSample	= bitsPerSample;
				data_size		= (m_BitsPerSample >> 3)*m_Channel;	// bytes per frame: 1, 2, 4
				inSampleRate	= inSamplerate;
				outSampleRate	= outSamplerate;
			}
			else 
			{
				Log.w(Define.szLog, "SampleRateConverter::bits per sample is invalid. input bps = " + bitsPerSample);
			}			
		}
		else
		{
			Log.w(Define.szLog, "SampleRateConverter::channel invalid. channel = " + inChannel);
		}
	}

	public void setAudioTrack(AudioTrack _AudioTrack)
	{
		mAudioTrack = _AudioTrack;
	}	
	
	/**
	 * Fills in only the settings that are still zero or negative, so values from init or an
	 * earlier call win over these arguments. Channel and bits are replaced together when either
	 * one is unset.
	 */
	public void SRC(byte[] input, long inputSampleRate, int inputSize, long outputSampleRate, int channel, int bitPerSample)
	{
		if (inSampleRate <= 0)
		{
			inSampleRate = inputSampleRate;
		}
		if (outSampleRate <= 0)
		{
			outSampleRate = outputSampleRate;
		}
		if (m_Channel <= 0 || m_BitsPerSample <= 0)
		{
			m_Channel		= channel;			// mono: 1, stereo: 2
			m_BitsPerSample	= bitPerSample;			// 8, 16		
			data_size		= (m_BitsPerSample >> 3)*m_Channel;	// bytes per frame: 1, 2, 4
		}
		SRC(input, inputSize);
	}

	/**
	 * Zeroes every setting but keeps the AudioTrack, so the next public SRC call takes rates,
	 * channels and bits from its arguments.
	 */
	public void stop()
	{
		m_BitsPerSample	= 0;
		m_Channel		= 0;
		data_size		= 0;
		outSampleRate	= 0;
		inSampleRate	= 0;
		Fn				= 0.0;
		F				= 0.0;

		idx				= 0;
		Floor			= 0;
		Ceil			= 0;
		outlen			= 0;
		data_len		= 0;
		res				= 0;
		dataIdx			= 0;
		inIdx			= 0;
	}
	
	public void release()
	{
		try
		{
			stop();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns -1 without writing anything for null input or for either rate being 1 or less.
	 * Otherwise it returns 0, whatever the AudioTrack write reports.
	 */
	private int SRC(byte[] input, int inSize)
	{
		int Ret = -1;

		if (input == null)
		{
			Log.w(Define.szLog, "SampleRateConverter::input data is null");
			return Ret;
		}			

		if (inSampleRate <= 1 || outSampleRate <= 1)
		{
			Log.w(Define.szLog, "SampleRateConverter::SampleRate invalid. input =" + inSampleRate + " output = " + outSampleRate);
			return Ret;
		}

		// Trailing bytes that do not fill a whole frame are dropped; for example, 10 bytes of
		// 16-bit stereo give 10/4 = 2 frames.
		data_len = inSize/data_size;
		double[] data = new double[data_len];

		inIdx = 0;
		dataIdx = 0;
		res = 0;
		// Only the first channel of each frame is read, because inIdx advances a whole frame at a
		// time. 16-bit samples are read as signed little-endian; 8-bit samples are unsigned,
		// centred on 128, and are moved to the 16-bit range.
		while (inIdx < inSize && dataIdx < data_len)
		{
			res = 0;
			if (m_BitsPerSample == 8)
			{
				// For example, byte 0x80 maps to 0, 0xFF to 127<<8 = 32512, and 0x00 to -32768.
				res = ((input[inIdx] & 0xFF) - 128) << 8;
			}
			else if (m_BitsPerSample == 16)
			{
				// The low byte is masked to stay unsigned, while the high byte keeps its sign; for
				// example, bytes 0x00, 0x80 give -32768.
				res = (input[inIdx] & 0xFF) | (input[inIdx + 1] << 8);
			}
			data[dataIdx] = res / FullScale;
			inIdx += data_size;
			dataIdx++;
		}

		// The fraction is truncated; for example, 441 frames at 44100 Hz resampled to 48000 Hz
		// give 441*48000/44100 = 480 output frames.
		outlen = (int)((data_len * 1.0 * outSampleRate) / inSampleRate);//Output length

		short[] output = new short[outlen*m_Channel];
		// Maps each output index to an input position so that the first and last output frames
		// fall exactly on the first and last input frames; for example, 441 to 480 gives F =
		// 440/479 ≈ 0.9186.
		F = (double)(data_len - 1) / (double)(outlen - 1);//Scaling factor
		Fn = 0.0;
		Ceil = 0;
		Floor = 0;

		//Start interpolation
		idx = 0;
		for (int i = 0; i < outlen; i++)
		{
			Fn = F * i;
			Ceil = (int)Math.ceil(Fn);
			Floor = (int)Math.floor(Fn);

			//Last two sampling points
			if (Ceil >= data_len && Floor < data_len)
			{
				// Fn can land past the last input index through rounding in F*i. Clamping to the
				// last frame keeps both reads in range.
				Ceil = Floor;
			}
			else if (Ceil >= data_len && Floor >= data_len)
			{
				Ceil = data_len - 1;
				Floor = data_len - 1;
			}

			if (idx < output.length)
			{
				// For example, Fn = 2.3 gives 0.7*data[2] + 0.3*data[3], which is then scaled back
				// to the 16-bit range.
				output[idx] = (short)((data[Floor] + (Fn - Floor) * (data[Ceil] - data[Floor])) * FullScale);
			}
			else
			{
				if (Define.mDebugLog)
				{
					Log.w(Define.szLog,	"SampleRateConverter::SRC outlen="+ outlen + " channel=" + m_Channel + " array=" + output.length + " idx=" + idx);
				}
				break;
			}

			if (m_Channel == 1) // Mono
			{
				idx += 1;
			}
			else if (m_Channel == 2) // Stereo
			{
				if (idx+1 >= output.length)
				{
					if (Define.mDebugLog)
					{
						Log.w(Define.szLog,	"SampleRateConverter::SRC outlen="+ outlen + " channel=" + m_Channel + " array=" + output.length + " idx+1=" + (idx+1));
					}
					break;	
				}
				// The second channel repeats the interpolated first-channel sample, so both stereo
				// channels come out identical.
				output[idx+1] = output[idx];
				idx	+= 2;
			}
		}

		Ret = 0;
		int ret = 0;
		if (mAudioTrack != null)
		{
			// The whole buffer goes out in one write, and its result is only logged.
			ret = mAudioTrack.write(output, 0, output.length);
		}
		if (Define.mDebugLog)
		{
			Log.d(Define.szLog,	"SampleRateConverter::SRC done, ret = " + ret);
		}
		
		return Ret;
	}
}
