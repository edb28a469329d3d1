// Stand-in server part: users (mod=user), the sign-up and find-password pages and the app's version (SOAP getApp_android_version).
package standin;

public class Accounts {

	Accounts(StandInServer server) throws Exception {
	}
}
