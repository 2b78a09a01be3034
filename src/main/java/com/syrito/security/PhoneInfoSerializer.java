/*
 * Builds the JSON identity object for the signed-in device: the anti-theft user token and account
 * name, the fixed client id CLIENT_IS3 and the device id from SharedUtils. It never returns
 * partial data: a null context or a disabled watchdog throws. sneakyThrow casts to an erased type
 * parameter, so any Throwable, checked ones included, reaches the caller unwrapped without a
 * throws clause on toJson.
 */
package com.syrito.security;

import android.content.Context;

import com.bd.android.shared.SharedUtils;
import com.lantavia.antitheft.sdk.AntiTheftManager;

import org.json.JSONObject;

public final class PhoneInfoSerializer
{
	private Context context = null;
	
	public PhoneInfoSerializer(Context context)
	{
		this.context = context;
	}
	
	public final JSONObject toJson()
	{
		try
		{
			if (context == null)
			{
				throw new Exception("no context set in GetPhoneInfoSerialized. Can not acces device data");
			}
			JSONObject jObj = new JSONObject();
			
			final AntiTheftManager antiTheftInstance = AntiTheftManager.getInstance();
			if (antiTheftInstance.isWatchdogEnabled())
			{
				jObj.put("USER_TOKEN", antiTheftInstance.getStoredToken());
				jObj.put("USER_NAME", antiTheftInstance.getAccountName());
			}
			else
			{
				throw new Exception("no user credentials!");
			}
			
			jObj.put("CLID", "CLIENT_IS3");
			jObj.put("DEVICE_ID_MD5", SharedUtils.getDeviceId2(context));
			
			return jObj;
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	// rethrows any exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
