/*
 * Shows and edits the memory-usage thresholds (a warning and a critical percentage) and the action
 * chosen for each, prefilled from the static values in ReadHidupSetting, and sends them to the
 * server. onCreate fills the fields and spinners and keeps each spinner's current label in a
 * field. Save runs SaveRamSetting, which builds a GET request from those fields plus the device
 * identifiers held statically in ReadFile. A JSON reply with status "1" opens a success dialog
 * that returns to MainActivity, while network and server errors show a toast.
 */
package com.lorrirex.i3dhidup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.lorrirex.i3dhidup.service.ReadFile;
import com.lorrirex.i3dhidup.service.ReadHidupSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class RamActivity extends Activity
{
	EditText etWarning, etCritical;
	TextView tvWarning, tvCritical;
	Spinner spActionCrtical ,spActionWarning;
	Button btnSave, btnBack;
	ProgressDialog progressDialog;
	/**
	 * Hold the label text of the chosen spinner item, not its index; it is sent as-is as
	 * warning_action or critical_action, e.g. "ALERT ONLY".
	 */
	String orderingSelectedWarning, orderingSelectedCritical;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.ram_activity );

		tvWarning = (TextView) findViewById( R.id.tvWarning );
		tvCritical = (TextView) findViewById( R.id.tvCritical );
		etWarning = (EditText) findViewById( R.id.etWarning );
		etCritical = (EditText) findViewById( R.id.etCritical );

		spActionCrtical = (Spinner) findViewById( R.id.spinnerCritical );
		spActionWarning = (Spinner) findViewById( R.id.spinnerWarning );

		btnSave = (Button) findViewById( R.id.btnSave );
		btnBack = (Button) findViewById( R.id.btnBack );

		// The percentages are shown as decimal text, and that same text is later sent unchanged as
		// the percentage parameters.
		etWarning.setText( Integer.toString( ReadHidupSetting .MEMORY_WARNING_PERCENTAGE ) );
		etCritical.setText( Integer.toString( ReadHidupSetting .MEMORY_CRITICAL_PERCENTAGE ) );

		// Order matters: a stored action value is used as an index into this array, so 0 is NO
		// ACTION and 3 is REBOOT DEVICE.
		final String orderingItems[] =
				{ "NO ACTION", "ALERT ONLY", "RESTART APP", "REBOOT DEVICE" };

		final ArrayAdapter<String> adapterWarning =
				new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, orderingItems );
		adapterWarning.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		spActionWarning.setAdapter( adapterWarning );
		// Index 0 is the spinner's default selection, so only larger values need setting. Example:
		// a stored action of 2 gives getItem(2) = "RESTART APP", whose position is 2.
		if ( ReadHidupSetting .MEMORY_WARNING_ACTION > 0 )
		{
			int spinnerPosition = adapterWarning.getPosition( adapterWarning.getItem( ReadHidupSetting .MEMORY_WARNING_ACTION ) );
			spActionWarning.setSelection( spinnerPosition );
		}

		spActionWarning.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
			{
				// Android also calls this for the initial selection once the spinner is laid out,
				// so the field gets a label even when the user never touches the spinner.
				orderingSelectedWarning = (String) parent.getItemAtPosition( position );

			}

			@Override
			public void onNothingSelected( AdapterView<?> parent )
			{

			}

		});

		final ArrayAdapter<String> adapterCritical =
				new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, orderingItems );
		adapterCritical.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		spActionCrtical.setAdapter( adapterWarning );
		if ( ReadHidupSetting .MEMORY_CRITICAL_ACTION > 0 )
		{
			int spinnerPosition = adapterWarning.getPosition( adapterWarning.getItem( ReadHidupSetting .MEMORY_CRITICAL_ACTION ) );
			spActionCrtical.setSelection( spinnerPosition );
		}
		spActionCrtical.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
			{
				orderingSelectedCritical = (String) parent.getItemAtPosition( position );

			}

			@Override
			public void onNothingSelected( AdapterView<?> parent )
			{

			}

		});

		btnSave.setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View view )
			{
				// A new task instance is made per click because an AsyncTask can be executed only
				// once.
				new SaveRamSetting().execute();
			}
		} );

		btnBack.setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View view )
			{
				finish();
			}
		} );

	}

	private class SaveRamSetting extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			Log.d( "SAVE RAM SETTING", "SaveRamSetting() Start" );

			// Stored in the activity field so the response callback and onPostExecute can dismiss
			// the same dialog.
			progressDialog = new ProgressDialog( RamActivity.this );
			progressDialog.setMessage( "Please wait.." );
			progressDialog.show();

		}

		@Override
		protected Void doInBackground( Void... voids )
		{
			// The endpoint is built from the host and API path in ReadFile, and every value goes
			// as a query parameter of a GET; the two percentage fields are read as raw text with
			// no checks.
			String sendStatusApi = ReadFile .HOST + ReadFile .API_PATH + "hidupRamSetting.php";

			ANRequest request =
					AndroidNetworking.get( sendStatusApi )
							.addQueryParameter( "android_id", ReadFile .ANDROID_ID )
							.addQueryParameter( "device_id", ReadFile .DEVICE_ID )
							.addQueryParameter( "mac_address", ReadFile .MAC_ADDRESS )
							.addQueryParameter( "keycode", ReadFile .KEYCODE )
							.addQueryParameter( "warning_percentage", etWarning .getText()
									.toString() )
							.addQueryParameter( "warning_action", orderingSelectedWarning )
							.addQueryParameter( "critical_percentage", etCritical .getText()
									.toString() )
							.addQueryParameter( "critical_action", orderingSelectedCritical )
							.setPriority( Priority.HIGH )
							.build();

			request.getAsJSONObject( new JSONObjectRequestListener()
			{
				@Override
				public void onResponse( JSONObject response )
				{
					{
						try
						{
							// Only a status of "1" is acted on; any other status shows no dialog,
							// and a missing status key throws JSONException, which is only
							// printed.
							if ( response .getString( "status" ) .equals( "1" ) )
							{
								progressDialog .dismiss();

								Log.d( "SAVE RAM SETTING", "SaveRamSetting success" );

								AlertDialog.Builder b = new AlertDialog.Builder( RamActivity.this );
								b.setTitle( "Success" );
								b.setMessage( "RAM setting has been updated to server" );
								// The dialog cannot be cancelled, so the user must press OK, and
								// that button is what leads back to MainActivity.
								b.setCancelable( false );
								b.setPositiveButton( "OK", new DialogInterface.OnClickListener(){
									@Override
									public void onClick( DialogInterface dialog, int which )
									{
										dialog.dismiss();
										Intent intent =
												new Intent( RamActivity.this, MainActivity.class );
										// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity
										// forward and removes the activities above it in the task;
										// finish then ends this one as well.
										intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
										startActivity( intent );
										finish();
									}
								} );
								b.create().show();
							}
						}
						catch ( JSONException e )
						{
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onError( ANError anError )
				{
					// An error code of 0 is logged as an IO error and reported as a network
					// problem; any other code is reported as a server error with the code in the
					// log.
					if ( anError .getErrorCode() == 0 )
					{
						Log.e( "SAVE RAM SETTING", "SaveRamSetting API : IOError" );
						Toast.makeText( RamActivity.this, "Please check network connection",
								Toast.LENGTH_LONG ).show();
					}
					else
					{
						Log.e( "SAVE RAM SETTING", "SaveRamSetting API: Server Error " + anError
								.getErrorCode() );
						Toast.makeText( RamActivity.this, "Server Error", Toast.LENGTH_LONG ).show();

					}

				}

			} );

			return null;
		}

		@Override
		protected void onPostExecute( Void result )
		{
			super.onPostExecute( result );
			progressDialog.dismiss();

		}

	}
}
