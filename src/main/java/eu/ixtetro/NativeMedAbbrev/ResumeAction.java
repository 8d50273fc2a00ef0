/*
 * Start actions for OnHomeCommand; only raShowSearchResults keeps search mode.
 */
package eu.ixtetro.NativeMedAbbrev;

enum ResumeAction
{
	raNone, raShowSearchResults, raShowIcd10Browser
}
