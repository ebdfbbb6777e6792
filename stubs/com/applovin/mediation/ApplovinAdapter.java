// Stand-in for the AppLovin mediation adapter class; only its class literal is used, to key network extras.
package com.applovin.mediation;

public class ApplovinAdapter {
}
