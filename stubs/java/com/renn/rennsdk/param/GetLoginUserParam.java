/*
 * Stand-in for the Renren SDK's GetLoginUserParam, which no registry serves: the request for the
 * signed-in user's profile. It carries no parameters.
 */
package com.renn.rennsdk.param;

public class GetLoginUserParam {
}
