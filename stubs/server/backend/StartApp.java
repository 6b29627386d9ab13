/*
 * The start command (README): with Robolectric as the host, starts the backend replacement,
 * launches the manifest's launcher activity as Android would (following the activities it
 * starts), and saves a PNG of the screen shown to target/screen.png, printing its path.
 * Named so that surefire runs it only when asked: -Dtest=StartApp.
 */
package backend;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
@Config( qualifiers = "w360dp-h640dp-xhdpi" )
public class StartApp
{
	
	@Test
	public void start() throws Exception
	{
		BackendServer.start();
		Intent intent = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER )
				.setPackage( RuntimeEnvironment.getApplication().getPackageName() );
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities( intent , 0 ).get( 0 );
		intent.setClassName( launcher.activityInfo.packageName , launcher.activityInfo.name );
		Activity activity = null;
		while ( intent != null )
		{
			activity = Robolectric.buildActivity( Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class ) , intent ).setup().get();
			ShadowLooper.idleMainLooper();
			intent = shadowOf( activity ).getNextStartedActivity();
		}
		View root = activity.getWindow().getDecorView().getRootView();
		Bitmap bitmap = Bitmap.createBitmap( root.getWidth() , root.getHeight() , Bitmap.Config.ARGB_8888 );
		root.draw( new Canvas( bitmap ) );
		File file = new File( "target/screen.png" ).getAbsoluteFile();
		try ( FileOutputStream out = new FileOutputStream( file ) )
		{
			bitmap.compress( Bitmap.CompressFormat.PNG , 100 , out );
		}
		System.out.println( "Screen of " + activity.getClass().getName() + ": " + file );
	}
}
