/*
 * Answers tuner-related client requests by calling the control interface and packing its results
 * into reply Messages. Its only state is the three references passed to the constructor. Each
 * method takes the request Message and returns the reply, or null where nothing is sent back
 * (handleNoop and setPictLevelRange).
 */
package jp.quavirel.broadcast;

import android.content.Context;
import android.os.Message;

import jp.co.quavirel.AirTunerService.BCasInfo;
import jp.co.quavirel.AirTunerService.ControlInterface;
import jp.co.quavirel.AirTunerService.Message.AirTunerServiceMessageList;
import jp.co.quavirel.AirTunerService.Message.TunerInfo;
import jp.co.quavirel.AirTunerService.SoftCasInfo;
import jp.co.quavirel.AirTunerService.TsRmpMakerIdInfo;
import jp.quavirel.stationtv.util.LogHelper;

public class TunerHandler
{
	private ServiceContext clientManager = null;
	private ControlInterface controlInterface;
	private Context context;
	
	public TunerHandler(ControlInterface controlInterface, Context context, ServiceContext pClientManager)
	{
		this.controlInterface = controlInterface;
		this.context = context;
		this.clientManager = pClientManager;
	}
	
	public Message getCasInfo(Message message)
	{
		LogHelper.logDebug("TunerInterface", "Enter GetCasInfo");
		Message result = Message.obtain(null, 3000);
		AirTunerServiceMessageList.Tuner.CasType casType = AirTunerServiceMessageList.Tuner.CasType.BCAS;
		// B-CAS info is tried first, and soft-CAS info is queried only when B-CAS info is null. If
		// both are null, the reply has no parcel and arg1 stays 0 from Message.obtain.
		final BCasInfo bCasInfo = controlInterface.getBCasInfo();
		if(bCasInfo == null)
		{
			final SoftCasInfo softCasInfo = controlInterface.getSoftCasInfo();
			if(softCasInfo != null)
			{
	            casType = AirTunerServiceMessageList.Tuner.CasType.SOFTCAS;
	            result.arg1 = casType.toValue();
				jp.co.quavirel.AirTunerService.Message.SoftCasInfo msgSoftCasInfo = new jp.co.quavirel.AirTunerService.Message.SoftCasInfo();
				msgSoftCasInfo.SetOriginalRmpMakerId(softCasInfo.getOriginalRmpMakerId());
				
				if(softCasInfo.getTsRmpMakerIdInfos() == null)
	            {
	                LogHelper.logDebug("TunerInterface", "GetCasInfo: TsRmpMakerIdInfos == null");
	            }
	            else
	            {
		            // One SetTsRmpMakerId call is made per TS entry. When the list is null, only
		            // the original maker ID is sent.
		            for(final TsRmpMakerIdInfo tsRmpMakerIdInfo: softCasInfo.getTsRmpMakerIdInfos())
		            {
		            	msgSoftCasInfo.SetTsRmpMakerId(tsRmpMakerIdInfo.getMakerId(), tsRmpMakerIdInfo.getTsName()
		            		,tsRmpMakerIdInfo.getTsId());
		            }
	            }
	            result.getData().putParcelable("SoftCasInfo", msgSoftCasInfo);
			}
		}
		else
		{
			result.arg1 = casType.toValue();
			// The version byte is sent as its decimal text through toString().
			Byte b = bCasInfo.getVerison();
			jp.co.quavirel.AirTunerService.Message.BCasInfo msgBCasInof = new jp.co.quavirel.AirTunerService.Message.BCasInfo(
					bCasInfo.getCasSystemId(), bCasInfo.getIdString(),
					bCasInfo.getMakerType(), b.toString());
			result.getData().putParcelable("BCasInfo", msgBCasInof);
		}
		LogHelper.logDebug("TunerInterface", "Exit GetCasInfo");

		return result;
	}

	public Message setAttenuator(Message message)
	{
		Message result = Message.obtain(null, 3002);
		result.arg1 = -1;
		
		// Only arg1 == 1 enables the attenuator, and any other value disables it. The preset -1 is
		// always replaced by the control interface's result.
		boolean AttenuatorSetting = (message.arg1 == 1);
		LogHelper.logDebug("TunerInterface", "AttenuatorSetting : " + AttenuatorSetting);

		result.arg1 = controlInterface.setAttenuator(AttenuatorSetting);
		return result;
	}	

	public Message getTunerInfo(Message message)
	{
		Message result = Message.obtain(null, 3004);
		result.arg1 = 0;
		
		int level = controlInterface.getAnntenaIntensity();
		// Only the antenna level is a live value. The other fields are fixed zeros.
		TunerInfo tunerInfo = new TunerInfo('\0', 0L, 0L, 0L, 0, 0, level);
		result.getData().putParcelable("TunerInfo", tunerInfo);
		return result;
	}
	
	public Message setParentalPin(Message message)
	{
		int parentalPin = message.arg1;
		
		int result = controlInterface.setParentalPin(parentalPin);
		Message msg = Message.obtain(null, 3007);
		msg.arg1 = result;
		return msg;
	}
	public Message getParentalPin(Message message)
	{
		int parentalPin = controlInterface.getParentalPin();
		Message result = Message.obtain(null, 3008);
		// arg1 is 0 for any value of -1 or above, and -1 below that, while arg2 carries the raw
		// value. For example, -1 gives arg1 0 and arg2 -1, and -2 gives arg1 -1 and arg2 -2.
		result.arg1 = (parentalPin >= -1)?(0):(-1);
		result.arg2 = parentalPin;
		return result;
	}
	public Message clearParentalPin(Message message)
	{
		int result = controlInterface.clearParentalPin();
		Message msg = Message.obtain(null, 3009);
		msg.arg1 = result;
		return msg;
	}
	public Message setParentalAge(Message message)
	{
		int parentalAge = message.arg1;
		
		int result = controlInterface.setParentalAge(parentalAge);
		Message msg = Message.obtain(null, 3010);
		msg.arg1 = result;
		return msg;
	}
	public Message getParentalAge(Message message)
	{
		int parentalAge = controlInterface.getParentalAge();
		Message result = Message.obtain(null, 3011);
		// Same mapping as getParentalPin: -1 or above counts as success, and arg2 holds the raw
		// age.
		result.arg1 = (parentalAge >= -1)?(0):(-1);
		result.arg2 = parentalAge;
		return result;
	}
	public Message setParentalSetting(Message message)
	{
		boolean settingEnable = (message.arg1 == 1);
		// The PIN is read from the data bundle under the key "String", and arg1 == 1 alone enables
		// the setting.
		String pin = message.getData().getString("String");
		
		int result = controlInterface.setParentalSetting(settingEnable, pin);
		Message msg = Message.obtain(null, 3013);
		msg.arg1 = result;
		return msg;
	}
	public Message handleNoop(Message message)
	{
		return null;
	}
	public Message setPictLevelRange(Message message) {
		// The array is read from the bundle key "long[]", logged, and stored on the service
		// context's device info. No reply is sent.
		long[] pictLevelRange = message.getData().getLongArray("long[]");
		
		for(long range: pictLevelRange)
		{
			LogHelper.logDebug("TunerInterface", "SetPictLevelRange: " + range);
		}
		clientManager.getDeviceInfo().SetPictLevelRange(pictLevelRange);
		return null;
	}	
}
