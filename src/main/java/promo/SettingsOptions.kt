package promo

/**
 * The settings that the window's host platform offers the shared window; each platform's host
 * makes its own (yo.app.WizardHost makes settings.AndroidSettingsOptions).
 */
abstract class SettingsOptions
