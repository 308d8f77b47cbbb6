/*
 * Lets the user drive a smart power switch over a USB serial link through UsbService. Button tags
 * and typed text are written to the device as newline-terminated commands, and replies come back
 * as messages to MyHandler, which appends a description and the raw reply to the display. onResume
 * registers a receiver for the service's USB status broadcasts and starts and binds the service,
 * and onPause undoes both. Three seconds after creation the screen lists the stored switch-off and
 * switch-on times and sends a query command. A time reply that differs from the device clock makes
 * the handler send the current date and time back through setTime.
 */
package com.lorrirex.i3dhidup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrirex.i3dhidup.orm.SwitchOff;
import com.lorrirex.i3dhidup.orm.SwitchOn;
import com.lorrirex.i3dhidup.service.UsbService;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SmartSwitchActivity extends Activity
{
	Button btnSetTimeOff, btnSetTimeOn;
	Button sendButton;
	/**
	 * Static so the static setTime and the static MyHandler can reach these views and the service
	 * without an activity instance; usbService is null until the service connects and again after
	 * it disconnects.
	 */
	private static TextView display, tvCurrentSettingContent;
	private EditText editText;
	private static UsbService usbService;
	private MyHandler mHandler;
	private final ServiceConnection usbConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected( ComponentName arg0, IBinder arg1 )
		{
			usbService = ( (UsbService.UsbBinder) arg1 ).getService();
			// Hands the handler to the service so that serial replies are delivered to MyHandler.
			usbService.setHandler( mHandler );
		}

		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
			usbService = null;
		}
	};

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_smart_switch );
		mHandler = new MyHandler( this );
		display = (TextView) findViewById( R.id.textView1 );
		tvCurrentSettingContent = (TextView) findViewById( R.id.tvCurrentSettingContent );
		editText = (EditText) findViewById( R.id.editText1 );
		sendButton = (Button) findViewById( R.id.buttonSend );

		btnSetTimeOff = (Button) findViewById( R.id.btnSetTimeOff );
		btnSetTimeOn = (Button) findViewById( R.id.btnSetTimeOn );

		// Runs 3000 ms after creation. Binding in onResume completes asynchronously, so if
		// usbService is still null the command is skipped while the stored times are still listed;
		// any exception, including one from the database read, is swallowed.
		new Handler().postDelayed( new Runnable(){
			@Override
			public void run()
			{
				try
				{
					// Each table's rows are appended one per line under a heading that appears
					// only when that table has rows.
					List<SwitchOff> so = SwitchOff.listAll( SwitchOff.class );
					if ( so .size() > 0 )
					{
						tvCurrentSettingContent .append( "Switch Off : \n" );

						for ( int i = 0; i < so .size() ; i++ )
						{
							tvCurrentSettingContent .append( so .get( i ).off + "\n" );

						}
					}

					List<SwitchOn> son = SwitchOn.listAll( SwitchOn.class );
					if ( son .size() > 0 )
					{
						tvCurrentSettingContent .append( "\n\nSwitch On : \n" );

						for ( int i = 0; i < son .size() ; i++ )
						{
							tvCurrentSettingContent .append( son .get( i ).time_on + "\n" );

						}
					}

					if ( usbService != null )
					{
						// Every write to the device is followed by a separate newline write that
						// ends the command; the reply arrives in MyHandler.
						String time = "C103";
						usbService .write( time .getBytes() );
						usbService .write( "\n" .getBytes() );
					}
				}
				catch ( Exception e )
				{
				}

			}

		}, 3000 );

		btnSetTimeOn .setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View view )
			{
				Intent i = new Intent( SmartSwitchActivity .this, SmartSwitchAddTimeOn .class );
				startActivity( i );
				// finish removes this screen from the back stack, so pressing Back on the add
				// screen does not return here.
				finish();
			}
		} );

		btnSetTimeOff .setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View view )
			{
				Intent i = new Intent( SmartSwitchActivity .this, SmartSwitchAddTimeOff .class );
				startActivity( i );
				finish();
			}
		} );

		sendButton.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View arg0 )
			{
				// Empty input is ignored; otherwise the text is sent exactly as typed, followed by
				// a newline.
				if ( !editText.getText().toString().equals( "" ) )
				{
					String data = editText.getText().toString();
					if ( usbService != null )
					{
						usbService.write( data.getBytes() );
						usbService.write( "\n".getBytes() );
					}
				}
			}
		} );
	}


	public void runCMD( View v )
	{
		// The command comes from the clicked view's tag, so one method can serve several buttons;
		// an empty tag only logs.
		String tag_string = v .getTag() .toString();

		if ( tag_string .length() > 0 )
		{
			if ( usbService != null )
			{
				usbService .write( tag_string .getBytes() );
				usbService .write( "\n" .getBytes() );

			}
		}
		else
		{
			Log .d( "runCMD", "Null" );
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registration here is paired with unregisterReceiver in onPause, and the bind with
		// unbindService, so each resume and pause cycle registers and binds once.
		setFilters();  // Start listening notifications from UsbService
		startService( UsbService.class, usbConnection, null ); // Start UsbService(if it was not started before) and Bind it
	}

	@Override
	public void onPause()
	{
		super.onPause();
		unregisterReceiver( mUsbReceiver );
		unbindService( usbConnection );
	}

	private void startService( Class<?> service, ServiceConnection serviceConnection, Bundle extras )
	{
		// The service is started only while its SERVICE_CONNECTED flag is false, but it is bound
		// on every call, and BIND_AUTO_CREATE creates it if needed. onResume passes null extras,
		// so the copy loop is skipped.
		if ( !UsbService.SERVICE_CONNECTED )
		{
			Intent startService = new Intent( this, service );
			if ( extras != null && !extras.isEmpty() )
			{
				Set<String> keys = extras.keySet();
				for ( String key : keys )
				{
					String extra = extras.getString( key );
					startService.putExtra( key, extra );
				}
			}
			startService( startService );
		}
		Intent bindingIntent = new Intent( this, service );
		bindService( bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE );
	}

	private void setFilters()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction( "com.felhr.usbservice.USB_PERMISSION_GRANTED" );
		filter.addAction( "com.felhr.usbservice.NO_USB" );
		filter.addAction( "com.felhr.usbservice.USB_DISCONNECTED" );
		filter.addAction( "com.felhr.usbservice.USB_NOT_SUPPORTED" );
		filter.addAction( "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED" );
		registerReceiver( mUsbReceiver, filter );
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Each of the five actions registered in setFilters maps to one short toast.
			switch ( intent.getAction() )
			{
				case "com.felhr.usbservice.USB_PERMISSION_GRANTED": // USB PERMISSION GRANTED
					Toast.makeText( context, "USB Ready", Toast.LENGTH_SHORT ).show();
					break;
				case "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED": // USB PERMISSION NOT GRANTED
					Toast.makeText( context, "USB Permission not granted", Toast.LENGTH_SHORT ).show();
					break;
				case "com.felhr.usbservice.NO_USB": // NO USB CONNECTED
					Toast.makeText( context, "No USB connected", Toast.LENGTH_SHORT ).show();
					break;
				case "com.felhr.usbservice.USB_DISCONNECTED": // USB DISCONNECTED
					Toast.makeText( context, "USB disconnected", Toast.LENGTH_SHORT ).show();
					break;
				case "com.felhr.usbservice.USB_NOT_SUPPORTED": // USB NOT SUPPORTED
					Toast.makeText( context, "USB device not supported", Toast.LENGTH_SHORT ).show();
					break;
			}
		}
	};


	// Sends the given date and time to the switch to set its clock
	public static void setTime( String currentDateTime )
	{
		try
		{
			if ( usbService != null )
			{
				// currentDateTime is the 12-digit yyMMddHHmmss text built in MyHandler and is
				// appended directly after the T1 prefix.
				String set_time = "T1" + currentDateTime;
				usbService .write( set_time .getBytes() );
				usbService .write( "\n" .getBytes() );

			}
		}
		catch ( Exception e )
		{

		}
	}


	private static class MyHandler extends Handler
	{
		String switch_time;

		/**
		 * A weak reference keeps pending messages from holding the activity alive; get() returns
		 * null once the activity has been collected.
		 */
		private final WeakReference<SmartSwitchActivity> mActivity;

		public MyHandler( SmartSwitchActivity activity )
		{
			mActivity = new WeakReference<>( activity );
		}

		@Override
		public void handleMessage( Message msg )
		{
			switch ( msg.what )
			{
				case UsbService.MESSAGE_FROM_SERIAL_PORT:
					String data = (String) msg.obj;

					// The order of the checks matters. time_set and time_check match any reply
					// containing OK!_, so the more specific replies are tested first, and the two
					// time cases differ only by the character at index 6.
					boolean hello = data.contains( "i3D_SMART_SWITCH_v1.0" );
					boolean reset = data.contains( "OK!_Reset" );
					boolean power_on = data.contains( "OK!_ON" );
					boolean power_off = data.contains( "OK!_OFF" );
					boolean daily_on = data.contains( "OK!_DUT_" );
					boolean daily_off = data.contains( "OK!_DDT_" );
					boolean time_set = data.contains( "OK!_" );
					boolean time_check = data.contains( "OK!_" );
					char date = '-';
					char time = ':';

					if ( hello )
					{
						mActivity.get().display.append( "Smart Switch Ready!" );
						mActivity.get().display.append( data );
					}
					else if ( reset )
					{
						mActivity.get().display.append( "Restart power" );
						mActivity.get().display.append( data );
					}
					else if ( power_on )
					{
						mActivity.get().display.append( "Power ON" );
						mActivity.get().display.append( data );
					}
					else if ( power_off )
					{
						mActivity.get().display.append( "Power OFF" );
						mActivity.get().display.append( data );
					}
					else if ( daily_on )
					{
						mActivity.get().display.append( "Set Power On Time" );
						mActivity.get().display.append( data );
					}
					else if ( daily_off )
					{
						mActivity.get().display.append( "Set Power Off Time" );
						mActivity.get().display.append( data );
					}
					else if ( time_set && data.length() > 6 && data.charAt( 6 ) == date )
					{
						mActivity.get().display.append( "Set Time" );
						mActivity.get().display.append( data );
					}
					else if ( time_check && data.length() > 6 && data.charAt( 6 ) == time )
					{
						mActivity.get().display.append( "Check Time" );
						mActivity.get().display.append( data );

						String currentTime = new SimpleDateFormat( "HH:mm", Locale.getDefault() ).format( new Date() );
						String currentDateTime = new SimpleDateFormat( "yyMMddHHmmss", Locale.getDefault() ).format( new Date() );

						mActivity.get().display.append( "Current Time :" + currentTime + "\n" );
						mActivity.get().display.append( "Current DateTime :" + currentDateTime + "\n" );

						switch_time = data.replace( "OK!_", "" );
						String[] separated = switch_time.split( ":" );
						switch_time = separated[0] + ":" + separated[1];

						Log.d( "Switch Time", switch_time );
						Log.d( "Device Time", currentTime );

						// Only hours and minutes are compared, so a clock that differs only in
						// seconds is left alone; otherwise the full device date and time is sent.
						if ( !switch_time.equals( currentTime ) )
						{
							setTime( currentDateTime );
						}
					}
					break;
				// These other message codes from the service only show a toast naming the change.
				case 1:
					Toast.makeText( mActivity.get(), "CTS_CHANGE", Toast.LENGTH_LONG ).show();
					break;
				case 2:
					Toast.makeText( mActivity.get(), "DSR_CHANGE", Toast.LENGTH_LONG ).show();
					break;
			}
		}
	}


}
