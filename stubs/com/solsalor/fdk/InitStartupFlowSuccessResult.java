// Stand-in for the billing kit: the startup flow succeeded.
package com.solsalor.fdk;

public class InitStartupFlowSuccessResult {
}
