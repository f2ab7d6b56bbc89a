package com.bratedex.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.HardwarePropertiesManager;
import android.os.StatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.Locale;

public class Info
{
	private static final String TAG = "HardwareProperties";

	/**
	 * The paths are tried in order and the first one that opens is used. Order sets priority when
	 * a device has more than one sensor.
	 */
	private static final String[] POSSIBLE_CPU_TEMP_PATHS = {"/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp",
			"/sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_cpu_temp", "/sys/devices/virtual/thermal/thermal_zone1/temp",
			"/sys/devices/virtual/thermal/thermal_zone0/temp", "/sys/devices/virtual/hwmon/hwmon1/temp1_input",
			"/sys/devices/platform/omap/omap_temp_sensor.0/temperature",
			"/sys/devices/platform/tegra-i2c.3/i2c-4/4-004c/temperature",
			"/sys/devices/platform/tegra_tmon/temp1_input",
			"/sys/devices/platform/tegra-i2c.3/i2c-4/4-004c/ext_temperature",
			"/sys/devices/platform/tegra-tsensor/tsensor_temperature", "/sys/devices/platform/s5p-tmu/temperature",
			"/sys/devices/platform/s5p-tmu/curr_temp", "/sys/devices/platform/s5p-tmu/temperature",
			"/sys/class/thermal/thermal_zone0/temp", "/sys/class/thermal/thermal_zone1/temp",
			"/sys/class/thermal/thermal_zone3/temp", "/sys/class/thermal/thermal_zone4/temp",
			"/sys/class/i2c-adapter/i2c-4/4-004c/temperature", "/sys/class/hwmon/hwmon0/temp1_input",
			"/sys/class/hwmon/hwmonX/temp1_input", "/sys/class/hwmon/hwmon0/device/temp1_input",
			"/sys/kernel/debug/tegra_thermal/temp_tj", "/sys/htc/cpu_temp",};

	private Context applicationContext;
	/**
	 * Bytes in a megabyte.
	 */
	private final long MEGA_BYTE = 1024 * 1024;

	/**
	 * A {@link BatteryManager} for determining the current charging state of this device.
	 */
	private BatteryManager batteryManager;

	/** The currently known charging status. */
	private int latestBatteryChargeStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;

	/** The receiver that will listen to changes in the device's battery charge status. */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			latestBatteryChargeStatus =
					intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		}
	};

	/** The manager for the hardware properties. */
	private HardwarePropertiesManager hardwarePropertiesManager;

	/** File reader to be used to read CPU temperature file. */
	private RandomAccessFile cpuTemperatureFile;

	public void init()
	{
		try
		{
			Activity activity = TitanActivity.getActivity();
			TitanLogger.info(TAG, "Plugin Constructor");
			applicationContext = activity.getApplicationContext();

			// BatteryManager properties need API 23. Below that, batteryManager stays null and the
			// getters return -1 without touching it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				batteryManager = applicationContext.getSystemService(BatteryManager.class);
			}

			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current
			// status right away instead of staying at UNKNOWN.
			applicationContext.registerReceiver(batteryReceiver, filter);

			determineCpuTemperatureFile();
		}
		catch (Exception e)
		{
			TitanLogger.exception(TAG, e);
		}
	}

	/**
	 * There is no official API for determining the temperature of the CPU. Falling back on trying to read from
	 * one of a known list of temperature files.
	 */
	private void determineCpuTemperatureFile()
	{
		for (String potentialFilePath : POSSIBLE_CPU_TEMP_PATHS)
		{
			try
			{
				// The file stays open for the life of this object and is reread from offset 0 on
				// each call, until shutdown closes it.
				cpuTemperatureFile = new RandomAccessFile(potentialFilePath, "r");
			}
			catch (FileNotFoundException ex)
			{
				continue;
			}
			TitanLogger.info(TAG, "Using CPU temperature file at : " + potentialFilePath);
			break;
		}
	}

	/**
	 * Returns the total remaining energy of the battery in nanowatt-hours (nWh),
	 * or -1 if not supported.
	 *
	 * @return The total remaining energy of the battery, or -1 if not supported.
	 */
	public long getRemainingEnergy()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			//-1 is a special value for unsupported
			long remainingEnergy = batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER);
			// Negative readings, including Long.MIN_VALUE on devices without support, are folded
			// into -1.
			return remainingEnergy < 0 ? -1 : remainingEnergy;
		}
		return -1;
	}

	/**
	 * Returns the battery charge counter in microampere-hours, or -1 if not supported
	 */
	public int getRemainingCapacity()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			//-1 is a special value for unsupported
			int remainingCapacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
			return remainingCapacity < 0 ? -1 : remainingCapacity;
		}
		return -1;
	}

	/**
	 * Reads the CPU temperature from the on-device thermal sensor, if present.
	 *
	 * @return The CPU temperature in degrees Celsius, or -1 if unable to be read directly.
	 */
	public float getCpuTemperature()
	{
		if (cpuTemperatureFile == null)
		{
			return -1;
		}

		String temperatureString;
		try
		{
			cpuTemperatureFile.seek(0);
			temperatureString = cpuTemperatureFile.readLine();
		}
		catch (IOException ex)
		{
			return -1;
		}

		if (temperatureString == null || temperatureString.isEmpty())
		{
			return -1;
		}

		try
		{
			float temperatureValue = Float.parseFloat(temperatureString);
			if (temperatureValue < -30 || temperatureValue > 300)
			{

				// Values outside of [-30, 300] are taken to be in milli-degrees Celsius.
				temperatureValue /= 1000;
			}

			return temperatureValue;
		}
		catch (NumberFormatException ex)
		{
			return -1;
		}
	}

	/**
	 * An enum method for getting the battery status
	 *
	 * @return An enum Integer representing the charging state
	 * @see BatteryManager#EXTRA_STATUS
	 */
	public int getChargeStatus()
	{
		return latestBatteryChargeStatus;
	}

	/**
	 * Unregister the context receiver
	 */
	public void shutdown()
	{
		TitanLogger.info(TAG, "Plugin Shutdown");
		if (cpuTemperatureFile != null)
		{
			try
			{
				cpuTemperatureFile.close();
				cpuTemperatureFile = null;
			}
			catch (IOException ex)
			{
				// no big deal
			}
		}

		if (batteryReceiver != null)
		{
			// The receiver is nulled after it is unregistered, so a second shutdown call does not
			// unregister it twice.
			applicationContext.unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
		}
	}

	/**
	 * Returns the size of the storage in MB.
	 *
	 * @param isExternal true if external storage, false - internal
	 * @return size of storage in MB
	 */
	public int totalSpace(boolean isExternal)
	{
		StatFs stats = getStats(isExternal);
		long totalBlocks, blockSize;

		// The long getters need API 18. The int getters used before that can overflow on large
		// volumes.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			totalBlocks = stats.getBlockCount();
			blockSize = stats.getBlockSize();
		}
		else
		{
			totalBlocks = stats.getBlockCountLong();
			blockSize = stats.getBlockSizeLong();
		}

		// BigInteger keeps blocks × size from overflowing a long. The intValue at the end keeps
		// only the low 32 bits of the MB count.
		BigInteger storageSize = BigInteger.valueOf(totalBlocks).multiply(BigInteger.valueOf(blockSize));
		BigInteger internalStorageSizeInMB = storageSize.divide(BigInteger.valueOf(MEGA_BYTE));

		return internalStorageSizeInMB.intValue();
	}

	/**
	 * Returns free space in MB.
	 *
	 * @param isExternal true if external storage, false if internal
	 * @return free space in MB
	 */
	public int availableSpace(boolean isExternal)
	{
		StatFs stats = getStats(isExternal);
		long availableBlocks, blockSize;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			availableBlocks = stats.getAvailableBlocks();
			blockSize = stats.getBlockSize();
		}
		else
		{
			availableBlocks = stats.getAvailableBlocksLong();
			blockSize = stats.getBlockSizeLong();
		}

		BigInteger availableStorageSize = BigInteger.valueOf(availableBlocks).multiply(BigInteger.valueOf(blockSize));
		BigInteger availableSpaceInMB = availableStorageSize.divide(BigInteger.valueOf(MEGA_BYTE));

		return availableSpaceInMB.intValue();
	}

	/**
	 * Returns space that filled by user in MB.
	 *
	 * @param isExternal true if external storage, false if internal
	 * @return filled user space in MB
	 */
	public int busySpace(boolean isExternal)
	{
		StatFs stats = getStats(isExternal);
		BigInteger totalStorageSize;
		BigInteger freeStorageSize;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			totalStorageSize = BigInteger.valueOf(stats.getBlockCount()).multiply(BigInteger.valueOf(stats.getBlockSize()));
			freeStorageSize = BigInteger.valueOf(stats.getFreeBlocks()).multiply(BigInteger.valueOf(stats.getBlockSize()));
		}
		else
		{
			totalStorageSize = BigInteger.valueOf(stats.getBlockCountLong()).multiply(BigInteger.valueOf(stats.getBlockSizeLong()));
			freeStorageSize = BigInteger.valueOf(stats.getFreeBlocksLong()).multiply(BigInteger.valueOf(stats.getBlockSizeLong()));
		}

		// This uses free blocks, not available blocks, so space reserved for root also counts as
		// busy.
		BigInteger busySpaceInMB = totalStorageSize.subtract(freeStorageSize).divide(BigInteger.valueOf(MEGA_BYTE));

		return busySpaceInMB.intValue();
	}

	public String getCountryCode()
	{
		Locale locale = Locale.getDefault();
		return locale.getCountry();
	}

	private StatFs getStats(boolean isExternal)
	{
		String directoryPath;
		if (isExternal)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			{
				directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			else
			{
				// From Q onward, the app-specific external directory is measured instead of the
				// shared storage root. getExternalFilesDir returns null when no external storage
				// is mounted; the shared storage root is measured then.
				File filesDir = TitanActivity.getActivity().getApplicationContext().getExternalFilesDir(null);
				directoryPath = (filesDir != null ? filesDir : Environment.getExternalStorageDirectory()).getAbsolutePath();
			}
		}
		else
		{
			directoryPath = Environment.getDataDirectory().getAbsolutePath();
		}
		return new StatFs(directoryPath);
	}
}
