// Stand-in for Flagsmith's client, which no registry here serves: MainActivity only declares one.
package com.flagsmith

/**
 * Empty, unlike Flagsmith's client, which fetches feature flags.
 */
class Flagsmith
