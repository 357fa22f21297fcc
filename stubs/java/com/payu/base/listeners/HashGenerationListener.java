/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.listeners;

import java.util.HashMap;

public interface HashGenerationListener {
    void onHashGenerated(HashMap<String, String> map);
}
