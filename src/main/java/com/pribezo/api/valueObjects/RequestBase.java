/*
 * Common fields serialized into every API request body. The credentials are read from string
 * resources through App's context when each instance is constructed, so App must already have a
 * context before any request is built.
 */
package com.pribezo.api.valueObjects;

import com.pribezo.App;
import com.pribezo.R;
import com.pribezo.utils.BuildUtil;

public class RequestBase {
    public String api_username = App.getContext().getResources().getString(R.string.api_username);
    public String api_password = App.getContext().getResources().getString(R.string.api_password);
    public String api_token = App.getContext().getResources().getString(R.string.api_token);
    /**
     * With isDevBuild fixed to false, this is always 1.0.0.
     */
    public String apk_version = BuildUtil.isDevBuild() ? "0.0.0" : "1.0.0";
    public String request_type = "";
    public String transaction_id = "";
    public String login_code = "123123";
    public String msisdn;
    public Boolean rom_build = false;
}
