// Stand-in for the QQ SDK's QQToken (not served by any registry): the sign-in token Tencent hands to
// UserInfo. No one signs in here, so it carries nothing.
package com.tencent.connect.auth;

public class QQToken {
}
