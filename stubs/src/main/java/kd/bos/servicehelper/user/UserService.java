// Stand-in for the host platform's user service, which filters use to resolve the current user's
// values. The stand-in's filter conditions name no such values.
package kd.bos.servicehelper.user;

public class UserService {
}
