package draletro.recarga.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import androidx.core.content.ContextCompat;

import draletro.recarga.R;
import draletro.recarga.support.PermissionChecker;

//This Activity was made to request permissions
public class PermissionActivity extends AppCompatActivity {
	
	/**
	 * Kept so the click listeners and dialogs can refer to the Activity.
	 */
	private Context context;
	
	private ImageView phoneStatusIcon;
	private ImageView usageStatusIcon;
	private MaterialButton finishButton;
	
	// Checks the permission status and updates the UI
	private void refreshPermissionStatus() {
		
		Log.d("PermissionActivity", "checkStatus: ");
		
		boolean phoneState = PermissionChecker.hasPhoneStatePermission(this.context);
		boolean usageStats = PermissionChecker.hasUsageStatsPermission(this.context);
		
		// Icons are only switched to the check mark here, never back, so a permission revoked
		// while the screen is open keeps its check.
		if (phoneState) {
			phoneStatusIcon.setImageResource(R.drawable.ic_check);
		}
		
		if (usageStats) {
			usageStatusIcon.setImageResource(R.drawable.ic_check);
		}
		
		// The finish button shows only when both permissions are held, the same pair
		// HistoryActivity.onRechargeChosen requires.
		if (phoneState && usageStats) {
			finishButton.setVisibility(View.VISIBLE);
		} else {
			finishButton.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission);
		
		this.context = this;
		
		phoneStatusIcon = findViewById(R.id.phone_permission_status);
		usageStatusIcon = findViewById(R.id.usage_permission_status);
		finishButton = findViewById(R.id.permission_finish_button);
		
		refreshPermissionStatus();
		
		Button phoneButton = findViewById(R.id.phone_permission_button);
		phoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestPhonePermission();
			}
		});
		
		Button usageButton = findViewById(R.id.usage_permission_button);
		usageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUsageAccessSettings();
			}
		});
		
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Returns the launch intent, so its extras (packId and created for
				// HistoryActivity) go back to the caller.
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refresh permission status after returning from Settings
		refreshPermissionStatus();
	}
	
	private void requestPhonePermission() {
		
		// When the permission is already granted, no request is made and only the screen is refreshed.
		if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			// Permission already granted, just update the UI
			refreshPermissionStatus();
			
		} else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
			//shouldShowRequestPermissionRationale returns true when the permission denial is temporary
			//or false when permanent
			
			// Show message explaining why we need the permission
			showPhoneRationale();
			
		} else {
			// Request the permission directly
			requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 87);
		}
	}
	
	private void showPhoneRationale() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setCancelable(false);
		builder.setMessage(R.string.permission_phone_status);
		
		builder.setNeutralButton("Entendido", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Request the permission again while the system still allows it
				if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
					
					// Request code 87 is used for both phone-state requests.
					requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 87);
				} else {
					// Permission permanently denied, open the app settings
					openAppSettings();
				}
				
			}
		});
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.show();
	}
	
	private void openUsageAccessSettings() {
		
		//we can't request READ_USAGE_STATS permission with the old dialog
		//our users must access the usage access page
		
		Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityForResult(intent, 0);
	}
	
	private void openAppSettings() {
		
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The "package" URI makes Settings open this app's details page, where a permanently
		// denied permission can be turned on.
		Uri uri = Uri.fromParts("package", this.getPackageName(), null);
		intent.setData(uri);
		startActivity(intent);
	}
}
