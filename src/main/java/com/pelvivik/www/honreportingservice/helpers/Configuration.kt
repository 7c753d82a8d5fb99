/*
 * Holds fixed language data: the languages the app offers, each a display name paired with a
 * locale tag, and the English locale tags that are treated as en-US.
 */
package com.pelvivik.www.honreportingservice.helpers

object Configuration {
  /**
   * toString gives only the display name, so anything that renders a Language through toString
   * shows the name, not the tag.
   */
  class Language(val name: String, val locale: String ) {
    override fun toString() = name
  }

// list of available languages in the app
  val availableLanguages = listOf(
    Language("العربية", "ar-SA"),
    Language("Dansk", "da-DK"),
    Language("Deutsch", "de-DE"),
    Language("English (UK)", "en-GB"),
    Language("English (US)", "en-US"),
    Language("Español", "es-ES"),
    Language("Suomi", "fi-FI"),
    Language("Français", "fr-FR"),
    Language("עברי", "he-IL"),
    Language("Italiano", "it-IT"),
    Language("日本語", "ja-JP"),
    Language("한국어", "ko-KR"),
    Language("Nederlands", "nl-NL"),
    Language("Norsk", "nb-NO"),
    Language("Polski", "pl-PL"),
    Language("Português (Brasil)", "pt-br"),
    Language("Português", "pt-PT"),
    Language("Pусский", "ru-RU"),
    Language("Svenska", "sv-SE")
  )

  // Locales that are treated as en-US
  val languagesToUS = listOf(
  "en-IO",
  "en-VI",
  "en-VG",
  "en-KY",
  "en-LR",
  "en-MH",
  "en-FM",
  "en-PW",
  "en-PH",
  "en-CA"
  )
}
