/*
 * Builds an ActivationContext from an XML stream in one forward pass of a single XmlReader. parse
 * calls the section readers in a fixed order: header, Eula, root detection, dialog, activations,
 * post-activation, applications, settings, General and backward compatibility. Most of these step
 * to the next start tag without checking its name, so each one starts where the previous one
 * stopped and the document must keep that order. Shared helpers such as parseScreen, parseItem,
 * parseUrl and parseServerSettings fill the screen models. Text style references and declared
 * layouts collect in two static tables, and applyStyles joins them at the end; any failure comes
 * out as a FlowException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * All parsing runs through static methods that share the two static tables below; an instance only
 * carries four int values read through the getters.
 */
public class ActivationConfigParser
{

	private int     first;
	private int     second;
	private int     third;
	private int     fourth;
	/**
	 * Maps a class name to the single TextStyle declared for it under TextLayouts in the Layout
	 * section. Only parseGeneral writes it and only applyStyles reads it.
	 */
	private static Hashtable textStyles;
	/**
	 * Maps a class name to a Vector of every TextStyle whose element named that class, in the
	 * order met. registerStyle fills it during the whole parse, so an element can name a class
	 * before its layout is declared.
	 */
	private static Hashtable styleGroups;

	public int getFirst() {
		return this.first;
	}

	public int getSecond() {
		return this.second;
	}

	public int getThird() {
		return this.third;
	}

	public int getFourth() {
		return this.fourth;
	}

	public static ActivationContext parse(InputStream stream)
	   throws FlowException {
		final ActivationContext result = new ActivationContext();
		// Both tables are replaced at the start of every call, so references and layouts left from
		// an earlier parse are never applied to this result.
		textStyles = new Hashtable();
		styleGroups = new Hashtable();
		try {
			// The same reader is passed to every step below and keeps its position between them,
			// so reordering these calls would make a section read the wrong element.
			final XmlReader reader = new XmlReader();
			reader.setInput(stream, "UTF-8");
			parseHeader(reader, result);
			parseEula(reader, result.getTransactions());
			parseRootDetection(reader, result.getGeneral());
			final InstanceSelectionScreen connection = result.getConnection();
			// parseDialog reads attributes at the current position without advancing, so the
			// reader is first moved onto the next start tag here.
			readFirstChildName(reader);
			parseDialog(reader, connection);
			parseActivations(reader, result.getActivation());
			parsePostActivation(reader, result.getTokenDerivation());
			parseApplications(reader, result.getApplications());
			parseSettings(reader, result.getServer());
			// parseGeneral runs after all screen sections because it ends by pushing the general
			// screen settings into every screen parsed so far; a screen parsed later would miss
			// them.
			parseGeneral(reader, result);
			parseBackwardCompatibility(reader, result.getActions());
			// Joining happens last, after parseGeneral has declared the layouts and every section
			// has registered its class references. Run any earlier, references registered
			// afterwards would never receive their layout.
			applyStyles();
		}
		catch (Exception e) {
			// Checked and unchecked failures alike end up here, such as an I/O error, a
			// non-numeric attribute passed to Integer.parseInt or a color string shorter than six
			// characters. Each is rethrown with its message and the original cause.
			throw new FlowException(
			        "Unable to parse the XML file: " + e.getMessage(),
			        e);
		}
		return result;
	}

	private static void parseHeader(final XmlReader reader,
	                                final ActivationContext activationContext)
	   throws IOException {
		// The first call lands on the root element and the second on the header element, whose
		// attributes are then scanned. The reader stays there for parseEula to move on from.
		readFirstChildName(reader);
		readFirstChildName(reader);
		for (int i = 0; i < reader.getAttributeCount(); ++i) {
			final String attributeName = reader.getAttributeName(i);
			reader.getAttributeValue(i);
			if (!"locale".equals(attributeName) && !"name".equals(attributeName)) {
				if ("icon".equals(attributeName)) {}
			}
		}
	}

	private static void parseRootDetection(final XmlReader reader,
	                                       final RootDetectionScreen model)
	   throws IOException {
		// Steps to the next start tag whatever its name. The policy attribute is stored as a raw
		// string, and a nested View, if present, fills the same model.
		readFirstChildName(reader);
		for (int i = 0; i < reader.getAttributeCount(); ++i) {
			final String attributeName = reader.getAttributeName(i);
			final String attributeValue = reader.getAttributeValue(i);
			if ("policy".equals(attributeName)) {
				model.setPolicy(attributeValue);
			}
		}
		parseOptionalScreen(reader, model);
	}

	private static void parseEula(final XmlReader reader, final EulaScreen model)
	   throws IOException {
		// Boolean attributes throughout the parser count as true only for the exact text "true";
		// "TRUE", "1" or any other value gives false. The class attribute only registers the
		// model's TextStyle for applyStyles and styles nothing at this point.
		readFirstChildName(reader);
		for (int i = 0; i < reader.getAttributeCount(); ++i) {
			final String attributeName = reader.getAttributeName(i);
			final String attributeValue = reader.getAttributeValue(i);
			if ("enabled".equals(attributeName)) {
				model.setEnabled("true".equals(attributeValue));
			}
			else if ("fileName".equals(attributeName)) {
				model.setFileName(attributeValue);
			}
			else if ("class".equals(attributeName)) {
				registerStyle(attributeValue, model.getTextStyle());
			}
		}
		parseOptionalScreen(reader, model);
	}

	private static void parseActivations(final XmlReader reader, final ActivationModes model)
	   throws IOException {
		// After the Activations start tag, the loop walks every event up to the closing
		// Activations tag. Unknown start tags are not skipped as whole subtrees: their children
		// reach the same loop, so a View or ActivationsList nested inside one is still picked up.
		readFirstChildName(reader);
		for (int i = 0; i < reader.getAttributeCount(); ++i) {
			final String attributeName = reader.getAttributeName(i);
			final String attributeValue = reader.getAttributeValue(i);
			if ("staticVector".equals(attributeName)) {
				model.setStaticVector(attributeValue);
			}
		}
		int event;
		do {
			reader.nextEvent();
			event = reader.currentEvent();
			if (event == XmlPullParser.START_TAG) {
				final String currentName = reader.currentName();
				if ("View".equals(currentName)) {
					parseScreen(reader, model);
				}
				else if ("ActivationsList".equals(currentName)) {
					// Each recognised entry of the list becomes one element of getModes in
					// document order. The kinds with a dedicated index setter record the position
					// they are about to take.
					int event2;
					do {
						reader.nextEvent();
						event2 = reader.currentEvent();
						if (event2 == XmlPullParser.START_TAG) {
							final String currentName2 = reader.currentName();
							if ("OnlineActivation".equals(currentName2)) {
								final AutoActivationMode mode = new AutoActivationMode();
								mode.attachTo(model);
								for (int j = 0; j < reader.getAttributeCount(); ++j) {
									final String attributeName2 = reader.getAttributeName(j);
									final String attributeValue2 = reader.getAttributeValue(j);
									if ("advancedMode".equals(attributeName2)) {
										mode.setAdvancedMode("true".equals(attributeValue2));
									}
									else if ("useRegistrationIdentifier".equals(attributeName2)) {
										mode.setRegistrationIdentifierSet("true".equals(attributeValue2));
									}
									else if ("useActivationPassword".equals(attributeName2)) {
										mode.setActivationPasswordSet("true".equals(attributeValue2));
									}
									else if ("checksumOnActivationPassword".equals(attributeName2)) {
										mode.setActivationPasswordValidated("true".equals(attributeValue2));
									}
									else if ("useAuthorizationCode".equals(attributeName2)) {
										mode.setAuthorizationCodeSet("true".equals(attributeValue2));
									}
									else if ("checksumOnAuthorizationCode".equals(attributeName2)) {
										mode.setAuthorizationCodeValidated("true".equals(attributeValue2));
									}
									else if ("useUserIdentifier".equals(attributeName2)) {
										mode.setUserIdentifierSet("true".equals(attributeValue2));
									}
									else if ("splitPasswordInput".equals(attributeName2)) {
										mode.setSplitPasswordInput("true".equals(attributeValue2));
									}
								}
								// A self-closing OnlineActivation keeps only its attributes.
								// Otherwise URL children fill the activation request and View
								// children the mode's own screen, until the matching closing tag.
								if (!reader.isEmptyElement()) {
									int event3;
									do {
										reader.nextEvent();
										event3 = reader.currentEvent();
										if (event3 == XmlPullParser.START_TAG) {
											final String currentName3 = reader.currentName();
											if ("URL".equals(currentName3)) {
												parseUrl(reader, mode.getActivationData());
											}
											else if ("View".equals(currentName3)) {
												parseScreen(reader, mode);
											}
										}
									} while (event3 != XmlPullParser.END_TAG || !"OnlineActivation".equals(reader.currentName()));
								}
								// The index is read before addElement, so it equals the slot the
								// mode lands in: with two entries already listed, size is 2 and
								// the mode sits at index 2. A second OnlineActivation overwrites
								// the index with its own position.
								model.setAutoIndex(model.getModes().size());
								model.getModes().addElement(mode);
							}
							else if ("OfflineActivation".equals(currentName2)) {
								final ManualActivationMode mode2 = new ManualActivationMode();
								mode2.attachTo(model);
								for (int j = 0; j < reader.getAttributeCount(); ++j) {
									final String attributeName3 = reader.getAttributeName(j);
									final String attributeValue3 = reader.getAttributeValue(j);
									if ("useERC".equals(attributeName3)) {
										mode2.setErcSet("true".equals(attributeValue3));
									}
									else if ("useUserIdentifier".equals(attributeName3)) {
										mode2.setUserIdentifierSet("true".equals(attributeValue3));
									}
									else if ("splitPasswordInput".equals(attributeName3)) {
										mode2.setSplitPasswordInput("true".equals(attributeValue3));
									}
								}
								// OfflineActivation has no URL child; only an optional View is
								// read, and only when the element has content.
								parseOptionalScreen(reader, mode2);
								model.setManualIndex(model.getModes().size());
								model.getModes().addElement(mode2);
							}
							else if ("QRCodeActivation".equals(currentName2)) {
								final QrActivationMode mode3 = new QrActivationMode();
								mode3.attachTo(model);
								for (int j = 0; j < reader.getAttributeCount(); ++j) {
									final String attributeName4 = reader.getAttributeName(j);
									final String attributeValue4 = reader.getAttributeValue(j);
									if ("useActivationPassword".equals(attributeName4)) {
										mode3.setActivationPasswordSet("true".equals(attributeValue4));
									}
									else if ("checksumOnActivationPassword".equals(attributeName4)) {
										mode3.setActivationPasswordValidated("true".equals(attributeValue4));
									}
									else if ("useERC".equals(attributeName4)) {
										mode3.setErcSet("true".equals(attributeValue4));
									}
									else if ("useUserIdentifier".equals(attributeName4)) {
										mode3.setUserIdentifierSet("true".equals(attributeValue4));
									}
									else if ("displayImageContent".equals(attributeName4)) {
										mode3.setSerialNumberSet("true".equals(attributeValue4));
									}
									else if ("imageFormat".equals(attributeName4)) {
										// parseImageFormat maps the attribute to 0, 1 or 2, with
										// every unrecognised value falling to 2.
										mode3.setImageFormat(parseImageFormat(attributeValue4));
									}
									else if ("splitPasswordInput".equals(attributeName4)) {
										mode3.setSplitPasswordInput("true".equals(attributeValue4));
									}
								}
								parseOptionalScreen(reader, mode3);
								model.setQrIndex(model.getModes().size());
								model.getModes().addElement(mode3);
							}
							else if ("MultiDeviceActivation".equals(currentName2)) {
								final MultiDeviceActivationMode mode4 = new MultiDeviceActivationMode();
								mode4.attachTo(model);
								for (int j = 0; j < reader.getAttributeCount(); ++j) {
									final String attributeName5 = reader.getAttributeName(j);
									final String attributeValue5 = reader.getAttributeValue(j);
									if ("replaceInstance".equals(attributeName5)) {
										mode4.setConfirmed("true".equals(attributeValue5));
									}
									else if ("imageFormat".equals(attributeName5)) {
										mode4.setImageFormat(parseImageFormat(attributeValue5));
									}
									else if ("responsePattern".equals(attributeName5)) {
										// The mere presence of responsePattern calls
										// markSent(true), whatever its text, before that text is
										// stored through setHint.
										mode4.markSent(true);
										mode4.setHint(attributeValue5);
									}
									else if ("centered".equals(attributeName5)) {
										mode4.setEnabled("true".equals(attributeValue5));
									}
								}
								parseOptionalScreen(reader, mode4);
								model.setMultiDeviceIndex(model.getModes().size());
								model.getModes().addElement(mode4);
							}
							else if ("OnlineHelp".equals(currentName2)) {
								final OnlineHelpHolder model2 = new OnlineHelpHolder();
								// OnlineHelp is read like OnlineActivation: MenuItem children fill
								// the help item, URL children the request, until its closing tag.
								// Its slot is recorded through setCustomIndex.
								if (!reader.isEmptyElement()) {
									int event3;
									do {
										reader.nextEvent();
										event3 = reader.currentEvent();
										if (event3 == XmlPullParser.START_TAG) {
											final String currentName4 = reader.currentName();
											if ("MenuItem".equals(currentName4)) {
												parseNamedValue(reader, model2.getHelpItem());
											}
											else if ("URL".equals(currentName4)) {
												parseUrl(reader, model2.getRequest());
											}
										}
									} while (event3 != XmlPullParser.END_TAG || !"OnlineHelp".equals(reader.currentName()));
								}
								model.setCustomIndex(model.getModes().size());
								model.getModes().addElement(model2);
							}
							else if ("TextSeparator".equals(currentName2)) {
								// Separators and offline help get no index setter, yet they still
								// take a slot in getModes, which shifts the position recorded for
								// every mode added after them.
								final TextSeparator model3 = new TextSeparator();
								parseTextSeparator(reader, model3);
								model.getModes().addElement(model3);
							}
							else if ("OfflineHelp".equals(currentName2)) {
								final OfflineHelpScreen model4 = new OfflineHelpScreen();
								parseOptionalScreen(reader, model4);
								model.getModes().addElement(model4);
							}
						}
					} while (event2 != XmlPullParser.END_TAG || !"ActivationsList".equals(reader.currentName()));
				}
			}
		} while (event != XmlPullParser.END_TAG || !"Activations".equals(reader.currentName()));
	}

	private static void parsePostActivation(final XmlReader reader, final TokenDerivationMode model)
	   throws IOException {
		// Steps to the next start tag whatever its name; the child loop below ends only on a
		// closing PostActivation tag.
		readFirstChildName(reader);
		for (int i = 0; i < reader.getAttributeCount(); ++i) {
			final String attributeName = reader.getAttributeName(i);
			final String attributeValue = reader.getAttributeValue(i);
			if ("enabled".equals(attributeName)) {
				model.setEnabled("true".equals(attributeValue));
			}
			else if ("derivation".equals(attributeName)) {
				model.setChallengeRequired("true".equals(attributeValue));
			}
			else if ("serverActivation".equals(attributeName)) {
				model.setChallengeEnabled("true".equals(attributeValue));
			}
			else if ("cryptoAppIndex".equals(attributeName)) {
				// cryptoAppIndex must be a decimal integer; any other text throws
				// NumberFormatException, which parse wraps.
				model.setCryptoAppIndex(Integer.parseInt(attributeValue));
			}
			else if ("responsePattern".equals(attributeName)) {
				// A pattern attribute also sets a flag by being present: responsePattern calls
				// markChallengeSet(true) and hostCodePattern calls markResponseSet(true) before
				// their texts are stored.
				model.markChallengeSet(true);
				model.setResponseText(attributeValue);
			}
			else if ("hostCodePattern".equals(attributeName)) {
				model.markResponseSet(true);
				model.setHostCodeText(attributeValue);
			}
			else if ("displaySerialNumber".equals(attributeName)) {
				model.setHostCodeSet("true".equals(attributeValue));
			}
			else if ("displayMessageOnSuccess".equals(attributeName)) {
				model.setSuccessMessageDisplayed("true".equals(attributeValue));
			}
			else if ("destroyOnFailure".equals(attributeName)) {
				model.setConfirmRequired("true".equals(attributeValue));
			}
			else if ("centered".equals(attributeName)) {
				model.setSerialVisible("true".equals(attributeValue));
			}
		}
		// Children are read only for an element with content: a URL fills the serial data request
		// and a View the model's screen.
		if (!reader.isEmptyElement()) {
			int event;
			do {
				reader.nextEvent();
				event = reader.currentEvent();
				if (event == XmlPullParser.START_TAG) {
					final String currentName = reader.currentName();
					if ("URL".equals(currentName)) {
						parseUrl(reader, model.getSerialData());
					}
					else if ("View".equals(currentName)) {
						parseScreen(reader, model);
					}
				}
			} while (event != XmlPullParser.END_TAG || !"PostActivation".equals(reader.currentName()));
		}
	}

	private static void parseApplications(final XmlReader reader, final ApplicationList model)
	   throws IOException {
		// Steps to the next start tag, then walks events until the closing Applications tag,
		// reading View and ActionsList wherever they appear below it.
		readFirstChildName(reader);
		int event;
		do {
			reader.nextEvent();
			event = reader.currentEvent();
			if (event == XmlPullParser.START_TAG) {
				final String currentName = reader.currentName();
				if ("View".equals(currentName)) {
					parseScreen(reader, model);
				}
				else if ("ActionsList".equals(currentName)) {
					// launchAtStartup is kept as the raw string.
					for (int i = 0; i < reader.getAttributeCount(); ++i) {
						final String attributeName = reader.getAttributeName(i);
						final String attributeValue = reader.getAttributeValue(i);
						if ("launchAtStartup".equals(attributeName)) {
							model.setLaunchAtStartup(attributeValue);
						}
					}
					int event2;
					do {
						reader.nextEvent();
						event2 = reader.currentEvent();
						if (event2 == XmlPullParser.START_TAG) {
							final String currentName2 = reader.currentName();
							if ("Action".equals(currentName2)) {
								// A plain Action is appended without recording an index, unlike
								// the signing and secure channel actions further down.
								final ActionMode mode = new ActionMode();
								mode.attachTo(model);
								for (int j = 0; j < reader.getAttributeCount(); ++j) {
									final String attributeName2 = reader.getAttributeName(j);
									final String attributeValue2 = reader.getAttributeValue(j);
									if ("id".equals(attributeName2)) {
										mode.setActionText(attributeValue2);
									}
									else if ("cryptoAppIndex".equals(attributeName2)) {
										// Presence of the attribute marks the index as set. The number
										// must be a decimal integer.
										mode.markCryptoAppIndexSet(true);
										mode.setCryptoAppIndex(Integer.parseInt(attributeValue2));
									}
								}
								if (!reader.isEmptyElement()) {
									int event3;
									do {
										reader.nextEvent();
										event3 = reader.currentEvent();
										if (event3 == XmlPullParser.START_TAG) {
											final String currentName3 = reader.currentName();
											if ("InputData".equals(currentName3)) {
												for (int k = 0; k < reader.getAttributeCount(); ++k) {
													final String attributeName3 = reader.getAttributeName(k);
													final String attributeValue3 = reader.getAttributeValue(k);
													if ("inputType".equals(attributeName3)) {
														// Only the exact value "image" selects 1; any other
														// inputType selects 0.
														mode.setIndex("image".equals(attributeValue3) ? 1 : 0);
													}
													else if ("displayImageContent".equals(attributeName3)) {
														mode.setEnabled("true".equals(attributeValue3));
													}
													else if ("imageFormat".equals(attributeName3)) {
														mode.setImageFormat(parseImageFormat(attributeValue3));
													}
												}
											}
											else if ("OutputData".equals(currentName3)) {
												// OutputData is read in place: its attributes and an
												// optional URL child go into the action's data
												// model.
												parseServerSettings(reader, mode.getDataModel());
											}
											else if ("View".equals(currentName3)) {
												parseScreen(reader, mode);
											}
										}
									} while (event3 != XmlPullParser.END_TAG || !"Action".equals(reader.currentName()));
								}
								model.getApplications().addElement(mode);
							}
							else if ("TransactionDataSigningAction".equals(currentName2)) {
								final TransactionSigningScreen model2 = new TransactionSigningScreen();
								model2.attachTo(model);
								for (int j = 0; j < reader.getAttributeCount(); ++j) {
									final String attributeName4 = reader.getAttributeName(j);
									final String attributeValue4 = reader.getAttributeValue(j);
									if ("id".equals(attributeName4)) {
										model2.setMessage(attributeValue4);
									}
									else if ("authenticationCryptoAppIndex".equals(attributeName4)) {
										// Both crypto app indexes are decimal integers:
										// authenticationCryptoAppIndex is stored through
										// setPendingCount and signatureCryptoAppIndex through
										// setSelectedIndex.
										model2.setPendingCount(Integer.parseInt(attributeValue4));
									}
									else if ("signatureCryptoAppIndex".equals(attributeName4)) {
										model2.setSelectedIndex(Integer.parseInt(attributeValue4));
									}
									else if ("displayPopup".equals(attributeName4)) {
										model2.setLaunchCheck("true".equals(attributeValue4));
									}
								}
								if (!reader.isEmptyElement()) {
									int event3;
									do {
										reader.nextEvent();
										event3 = reader.currentEvent();
										if (event3 == XmlPullParser.START_TAG) {
											final String currentName4 = reader.currentName();
											if ("TransactionList".equals(currentName4)) {
												// readFirstChildName moves from TransactionList onto
												// its first child, so parseServerSettings reads that
												// child's attributes and URL, not those of
												// TransactionList itself.
												readFirstChildName(reader);
												parseServerSettings(reader, model2.getRequest());
											}
											else if ("TransactionValidation".equals(currentName4)) {
												// Same step for TransactionValidation: its first
												// child carries the settings that go into
												// getSettings.
												readFirstChildName(reader);
												parseServerSettings(reader, model2.getSettings());
											}
											else if ("View".equals(currentName4)) {
												parseScreen(reader, model2);
											}
										}
									} while (event3 != XmlPullParser.END_TAG || !"TransactionDataSigningAction".equals(reader.currentName()));
								}
								model.setApplicationIndex(model.getApplications().size());
								model.getApplications().addElement(model2);
							}
							else if ("SecureChannelAction".equals(currentName2)) {
								final SecureChannelScreen model3 = new SecureChannelScreen();
								model3.attachTo(model);
								for (int j = 0; j < reader.getAttributeCount(); ++j) {
									final String attributeName5 = reader.getAttributeName(j);
									final String attributeValue5 = reader.getAttributeValue(j);
									if ("id".equals(attributeName5)) {
										model3.setId(attributeValue5);
									}
									else if ("imageFormat".equals(attributeName5)) {
										model3.setImageFormat(parseImageFormat(attributeValue5));
									}
									else if ("responsePattern".equals(attributeName5)) {
										// responsePattern calls start(true) before the pattern is
										// stored; timeout below is a decimal integer.
										model3.start(true);
										model3.setResponsePattern(attributeValue5);
									}
									else if ("timeout".equals(attributeName5)) {
										model3.setTimeout(Integer.parseInt(attributeValue5));
									}
								}
								parseOptionalScreen(reader, model3);
								model.setGroupIndex(model.getApplications().size());
								model.getApplications().addElement(model3);
							}
							else if ("Separator".equals(currentName2)) {
								final Separator model4 = new Separator();
								for (int j = 0; j < reader.getAttributeCount(); ++j) {
									final String attributeName6 = reader.getAttributeName(j);
									final String attributeValue6 = reader.getAttributeValue(j);
									if ("color".equals(attributeName6)) {
										// color takes six hex digits as red, green and blue, while
										// alpha is a separate hex pair: alpha="80" gives 128.
										parseHexColor(attributeValue6, model4.getColor());
									}
									else if ("alpha".equals(attributeName6)) {
										model4.getColor().setAlpha(Integer.parseInt(attributeValue6, 16));
									}
								}
								model.getApplications().addElement(model4);
							}
							else if ("TextSeparator".equals(currentName2)) {
								final TextSeparator model5 = new TextSeparator();
								parseTextSeparator(reader, model5);
								model.getApplications().addElement(model5);
							}
							else if ("OfflineHelp".equals(currentName2)) {
								final OfflineHelpScreen model6 = new OfflineHelpScreen();
								parseOptionalScreen(reader, model6);
								model.getApplications().addElement(model6);
							}
						}
					} while (event2 != XmlPullParser.END_TAG || !"ActionsList".equals(reader.currentName()));
				}
			}
		} while (event != XmlPullParser.END_TAG || !"Applications".equals(reader.currentName()));
	}

	/**
	 * Reads the element the reader is already on and does not advance first, so callers must
	 * position the reader on it.
	 */
	private static void parseServerSettings(final XmlReader reader, final ServerSettings model)
	   throws IOException {
		for (int i = 0; i < reader.getAttributeCount(); ++i) {
			final String attributeName = reader.getAttributeName(i);
			final String attributeValue = reader.getAttributeValue(i);
			if ("displayed".equals(attributeName)) {
				model.setDisplayed("true".equals(attributeValue));
			}
			else if ("timeout".equals(attributeName)) {
				model.setTimeout(Integer.parseInt(attributeValue));
			}
			else if ("responsePattern".equals(attributeName)) {
				// The two pattern attributes also set flags by being present: responsePattern
				// calls lock(true) and hostCodePattern calls verify(true).
				model.lock(true);
				model.setTitle(attributeValue);
			}
			else if ("hostCodePattern".equals(attributeName)) {
				model.verify(true);
				model.setSubtitle(attributeValue);
			}
			else if ("displaySerialNumber".equals(attributeName)) {
				model.setSerialNumberDisplayed("true".equals(attributeValue));
			}
			else if ("centered".equals(attributeName)) {
				model.setCentered("true".equals(attributeValue));
			}
			// internalValidation is tested outside the else-if chain, but as the names all differ,
			// each attribute still matches at most one branch.
			if ("internalValidation".equals(attributeName)) {
				model.setInternalValidation("true".equals(attributeValue));
			}
		}
		// A request is attached only when the element has content and the event after it has a
		// different name; that event is then read as the URL. An existing request is reused, and a
		// new HttpRequest is made only when none is set.
		if (!reader.isEmptyElement() && isNextNameDifferent(reader)) {
			model.markRequestSet(true);
			if (model.getRequest() == null) {
				model.setRequest(new HttpRequest());
			}
			parseUrl(reader, model.getRequest());
		}
	}

	private static void parseSettings(final XmlReader reader, final SettingsScreen model)
	   throws IOException {
		// Same shape as parseApplications: walks events up to the closing Settings tag and reads
		// View and SettingsList wherever they appear.
		readFirstChildName(reader);
		int event;
		do {
			reader.nextEvent();
			event = reader.currentEvent();
			if (event == XmlPullParser.START_TAG) {
				final String currentName = reader.currentName();
				if ("View".equals(currentName)) {
					parseScreen(reader, model);
				}
				else if ("SettingsList".equals(currentName)) {
					int event2;
					do {
						reader.nextEvent();
						event2 = reader.currentEvent();
						if (event2 == XmlPullParser.START_TAG) {
							final String currentName2 = reader.currentName();
							if ("ChangePassword".equals(currentName2)) {
								final ChangePasswordScreen model2 = new ChangePasswordScreen();
								parseOptionalScreen(reader, model2);
								// Each settings entry records the slot it is about to take, as in
								// the activations list; a repeated kind overwrites its index with
								// the later position.
								model.setPasswordIndex(model.getScreens().size());
								model.getScreens().addElement(model2);
							}
							else if ("Reactivation".equals(currentName2)) {
								final ReactivationHolder model3 = new ReactivationHolder();
								// Reactivation keeps its default item when self-closing or when
								// the next event has the same name, such as its own closing tag
								// right away.
								if (!reader.isEmptyElement() && isNextNameDifferent(reader)) {
									parseNamedValue(reader, model3.getItem());
								}
								model.setSpareIndex(model.getScreens().size());
								model.getScreens().addElement(model3);
							}
							else if ("OnlineSynchronization".equals(currentName2)) {
								final OnlineTimeSyncScreen model4 = new OnlineTimeSyncScreen();
								// The loop runs to the closing OnlineSynchronization tag without
								// checking isEmptyElement first; URL children fill the sync
								// request and View children its screen.
								int event3;
								do {
									reader.nextEvent();
									event3 = reader.currentEvent();
									if (event3 == XmlPullParser.START_TAG) {
										final String currentName3 = reader.currentName();
										if ("URL".equals(currentName3)) {
											parseUrl(reader, model4.getRequest());
										}
										else if ("View".equals(currentName3)) {
											parseScreen(reader, model4);
										}
									}
								} while (event3 != XmlPullParser.END_TAG || !"OnlineSynchronization".equals(reader.currentName()));
								model.setOnlineSyncIndex(model.getScreens().size());
								model.getScreens().addElement(model4);
							}
							else if ("OfflineSynchronization".equals(currentName2)) {
								final OfflineTimeSyncScreen model5 = new OfflineTimeSyncScreen();
								parseOptionalScreen(reader, model5);
								model.setOfflineSyncIndex(model.getScreens().size());
								model.getScreens().addElement(model5);
							}
							else if ("DigipassInfo".equals(currentName2)) {
								final InstanceInfoScreen model6 = new InstanceInfoScreen();
								parseOptionalScreen(reader, model6);
								model.setInstanceInfoIndex(model.getScreens().size());
								model.getScreens().addElement(model6);
							}
							else if ("ProviderInfo".equals(currentName2)) {
								final ProviderInfoScreen model7 = new ProviderInfoScreen();
								parseOptionalScreen(reader, model7);
								model.setProviderInfoIndex(model.getScreens().size());
								model.getScreens().addElement(model7);
							}
							else if ("RenameInstance".equals(currentName2)) {
								final RenameInstanceScreen model8 = new RenameInstanceScreen();
								parseOptionalScreen(reader, model8);
								model.setRenameIndex(model.getScreens().size());
								model.getScreens().addElement(model8);
							}
							else if ("DeleteInstance".equals(currentName2)) {
								final DeleteInstanceScreen model9 = new DeleteInstanceScreen();
								parseOptionalScreen(reader, model9);
								model.setDeleteIndex(model.getScreens().size());
								model.getScreens().addElement(model9);
							}
							else if ("LanguageSelection".equals(currentName2)) {
								final LanguageScreen model10 = new LanguageScreen();
								parseOptionalScreen(reader, model10);
								model.setLanguageIndex(model.getScreens().size());
								model.getScreens().addElement(model10);
							}
							else if ("RegenerateDerivationCode".equals(currentName2)) {
								final TokenDerivationScreen model11 = new TokenDerivationScreen();
								parseOptionalScreen(reader, model11);
								model.setTokenIndex(model.getScreens().size());
								model.getScreens().addElement(model11);
							}
							else if ("TextSeparator".equals(currentName2)) {
								final TextSeparator model12 = new TextSeparator();
								parseTextSeparator(reader, model12);
								model.getScreens().addElement(model12);
							}
							else if ("OfflineHelp".equals(currentName2)) {
								final OfflineHelpScreen model13 = new OfflineHelpScreen();
								parseOptionalScreen(reader, model13);
								model.getScreens().addElement(model13);
							}
						}
					} while (event2 != XmlPullParser.END_TAG || !"SettingsList".equals(reader.currentName()));
				}
			}
		} while (event != XmlPullParser.END_TAG || !"Settings".equals(reader.currentName()));
	}

	private static void parseGeneral(final XmlReader reader, final ActivationContext activationContext)
	   throws IOException {
		// The device's PasswordScreen collects every General setting and is later applied to all
		// the other screens.
		final PasswordScreen screen = activationContext.getDevice();
		// Unlike the other sections, General is found by name: start tags before it are skipped,
		// and the search also stops at the root's closing tag.
		while (true) {
			final int next = reader.nextEvent();
			if (next == XmlPullParser.START_TAG && reader.currentName().equals("General")) {
				break;
			}
			if (next == XmlPullParser.END_TAG && "VASCO".equals(reader.currentName())) {
				break;
			}
		}
		while (true) {
			reader.nextEvent();
			final int event = reader.currentEvent();
			int event2;
			if (event == XmlPullParser.START_TAG) {
				final String currentName = reader.currentName();
				if ("View".equals(currentName)) {
					parseScreen(reader, screen);
				}
				else if ("Functional".equals(currentName)) {
					for (int i = 0; i < reader.getAttributeCount(); ++i) {
						final String attributeName = reader.getAttributeName(i);
						final String attributeValue = reader.getAttributeValue(i);
						if ("authorizeCopyPaste".equals(attributeName)) {
							screen.setCopyPasteAuthorized("true".equals(attributeValue));
						}
						else if ("passwordConfirmation".equals(attributeName)) {
							screen.setPasswordConfirmation("true".equals(attributeValue));
						}
						else if ("passwordAlphanumerical".equals(attributeName)) {
							screen.setPasswordAlphanumerical("true".equals(attributeValue));
						}
						else if ("closeInBackground".equals(attributeName)) {
							screen.setExitEnabled("true".equals(attributeValue));
						}
						else if ("reactivateOnSVUpdate".equals(attributeName)) {
							screen.setLocked("true".equals(attributeValue));
						}
					}
					while (true) {
						reader.nextEvent();
						event2 = reader.currentEvent();
						if (event2 == XmlPullParser.START_TAG) {
							final String currentName2 = reader.currentName();
							if ("GlobalPassword".equals(currentName2)) {
								final TimeoutConfig timeoutConfig = screen.getTimeoutConfig();
								for (int j = 0; j < reader.getAttributeCount(); ++j) {
									final String attributeName2 = reader.getAttributeName(j);
									final String attributeValue2 = reader.getAttributeValue(j);
									if ("enabled".equals(attributeName2)) {
										timeoutConfig.setEnabled("true".equals(attributeValue2));
									}
									else if ("expiration".equals(attributeName2)) {
										// expiration must be a decimal integer.
										timeoutConfig.setTimeout(Integer.parseInt(attributeValue2));
									}
								}
							}
							else if ("App2AppSecureChannelWhiteListURLs".equals(currentName2)) {
								// Each URL child becomes its own HttpRequest appended to
								// getAttempts in document order; other children are passed over
								// until the closing whitelist tag.
								final Vector attempts = screen.getAttempts();
								while (true) {
									reader.nextEvent();
									final int event3 = reader.currentEvent();
									if (event3 == XmlPullParser.START_TAG && "URL".equals(reader.currentName())) {
										final HttpRequest request = new HttpRequest();
										parseUrl(reader, request);
										attempts.addElement(request);
									}
									if (event3 == XmlPullParser.END_TAG && "App2AppSecureChannelWhiteListURLs".equals(reader.currentName())) {
										break;
									}
								}
							}
						}
						if (event2 == XmlPullParser.END_TAG && "Functional".equals(reader.currentName())) {
							break;
						}
					}
				}
				else if ("Layout".equals(currentName)) {
					final ThemeColors themeColors = screen.getStyle();
					for (int k = 0; k < reader.getAttributeCount(); ++k) {
						final String attributeName3 = reader.getAttributeName(k);
						final String attributeValue3 = reader.getAttributeValue(k);
						if ("backgroundResizeMode".equals(attributeName3)) {
							themeColors.setScaling(attributeValue3);
						}
						else if ("backgroundColorInLogoResizeMode".equals(attributeName3)) {
							parseHexColor(attributeValue3, themeColors.getBackground());
						}
					}
					while (true) {
						reader.nextEvent();
						event2 = reader.currentEvent();
						if (event2 == XmlPullParser.START_TAG) {
							final String currentName3 = reader.currentName();
							if ("TextLayouts".equals(currentName3)) {
								while (true) {
									reader.nextEvent();
									final int event4 = reader.currentEvent();
									if (event4 == XmlPullParser.START_TAG) {
										final TextStyle value = new TextStyle();
										// the style is stored under its "class" attribute
										String s = null;
										for (int l = 0; l < reader.getAttributeCount(); ++l) {
											final String attributeName4 = reader.getAttributeName(l);
											final String attributeValue4 = reader.getAttributeValue(l);
											if (!"class".equals(attributeName4)) {
												if ("font".equals(attributeName4)) {
													value.setFont(attributeValue4);
												}
												else if ("size".equals(attributeName4)) {
													// size must be a decimal integer.
													value.setSize(Integer.parseInt(attributeValue4));
												}
												else if ("bold".equals(attributeName4)) {
													value.setBold("true".equals(attributeValue4));
												}
												else if ("italic".equals(attributeName4)) {
													value.setItalic("true".equals(attributeValue4));
												}
												else if ("underline".equals(attributeName4)) {
													value.setUnderline("true".equals(attributeValue4));
												}
												else if ("align".equals(attributeName4)) {
													if ("left".equals(attributeValue4)) {
														// Alignment codes: left gives 4, right gives 8, and
														// any other value gives 1.
														value.setAlignment(4);
													}
													else if ("right".equals(attributeValue4)) {
														value.setAlignment(8);
													}
													else {
														value.setAlignment(1);
													}
												}
												else if ("color".equals(attributeName4)) {
													parseHexColor(attributeValue4, value.getColor());
												}
											}
											else {
												s = attributeValue4;
											}
										}
										// A layout with no "class" attribute names no class, so
										// it is not stored. A later layout with the same class
										// replaces an earlier one.
										if (s != null) {
											textStyles.put(s, value);
										}
									}
									if (event4 == XmlPullParser.END_TAG && "TextLayouts".equals(reader.currentName())) {
										break;
									}
								}
							}
							else if ("HeaderColors".equals(currentName3)) {
								for (int n = 0; n < reader.getAttributeCount(); ++n) {
									final String attributeName6 = reader.getAttributeName(n);
									final String attributeValue6 = reader.getAttributeValue(n);
									if ("titleColor".equals(attributeName6)) {
										parseHexColor(attributeValue6, themeColors.getForeground());
									}
									else if ("backgroundColor".equals(attributeName6)) {
										parseHexColor(attributeValue6, themeColors.getHeaderBackground());
									}
									else if ("backgroundAlpha".equals(attributeName6)) {
										// backgroundAlpha is parsed as hexadecimal, unlike the
										// decimal sizes: "FF" gives 255.
										themeColors.getHeaderBackground().setAlpha(Integer.parseInt(attributeValue6, 16));
									}
								}
							}
							else if ("SelectedMenuItemBackgroundColor".equals(currentName3)) {
								final AccentColor value2 = themeColors.getAccent();
								for (int n2 = 0; n2 < reader.getAttributeCount(); ++n2) {
									final String attributeName7 = reader.getAttributeName(n2);
									final String attributeValue7 = reader.getAttributeValue(n2);
									if ("color".equals(attributeName7)) {
										parseHexColor(attributeValue7, value2);
									}
									else if ("alpha".equals(attributeName7)) {
										value2.setAlpha(Integer.parseInt(attributeValue7, 16));
									}
								}
							}
							else if ("MenuItemBorderColor".equals(currentName3)) {
								// Only the color attribute is read for the border and progress bar
								// elements; other attributes are ignored.
								parseColorAttribute(reader, themeColors.getItemBorder());
							}
							else if ("ProgressBar".equals(currentName3)) {
								parseColorAttribute(reader, themeColors.getProgressBar());
							}
						}
						if (event2 == XmlPullParser.END_TAG && "Layout".equals(reader.currentName())) {
							break;
						}
					}
				}
				else if ("DPPlus".equals(currentName)) {
					// The DPPlus element is read as a View straight into the enable screen, and
					// its attributes become that screen's title and backgrounds.
					parseScreen(reader, screen.getEnableScreen());
				}
			}
			// The loop ends only on the closing General tag; closing tags of nested elements fall
			// through to the next event.
			if (event != XmlPullParser.END_TAG || !"General".equals(reader.currentName())) {
				continue;
			}
			break;
		}
		// The settings are applied to each top-level screen and then to each list entry that is a
		// Screen. TextSeparator, Separator and other non-Screen entries are skipped by the
		// instanceof checks.
		activationContext.getTransactions().applyGeneral(screen);
		activationContext.getConnection().applyGeneral(screen);
		activationContext.getActivation().applyGeneral(screen);
		for (int n3 = 0; n3 < activationContext.getActivation().getModes().size(); ++n3) {
			final Object element = activationContext.getActivation().getModes().elementAt(n3);
			if (element instanceof Screen) {
				((Screen)element).applyGeneral(screen);
			}
		}
		activationContext.getTokenDerivation().applyGeneral(screen);
		activationContext.getApplications().applyGeneral(screen);
		for (int n4 = 0; n4 < activationContext.getApplications().getApplications().size(); ++n4) {
			final Object element2 = activationContext.getApplications().getApplications().elementAt(n4);
			if (element2 instanceof Screen) {
				((Screen)element2).applyGeneral(screen);
			}
		}
		activationContext.getServer().applyGeneral(screen);
		for (int n5 = 0; n5 < activationContext.getServer().getScreens().size(); ++n5) {
			final Object element3 = activationContext.getServer().getScreens().elementAt(n5);
			if (element3 instanceof Screen) {
				((Screen)element3).applyGeneral(screen);
			}
		}
		// The enable screen filled from DPPlus receives the general settings too, after all the
		// others.
		activationContext.getDevice().getEnableScreen().applyGeneral(screen);
	}

	private static void parseColorAttribute(final XmlReader reader, final RgbColor rgbColor) {
		for (int i = 0; i < reader.getAttributeCount(); ++i) {
			final String attributeName = reader.getAttributeName(i);
			final String attributeValue = reader.getAttributeValue(i);
			if ("color".equals(attributeName)) {
				parseHexColor(attributeValue, rgbColor);
			}
		}
	}

	private static void parseBackwardCompatibility(final XmlReader reader, final ResponseContext model)
	   throws IOException {
		// The section is optional: if the root closes before another start tag, nothing is read
		// and the model keeps its values.
		if (readFirstChildName(reader) == null) {
			return;
		}
		while (true) {
			reader.nextEvent();
			final int event = reader.currentEvent();
			if (event == XmlPullParser.START_TAG) {
				final String currentName = reader.currentName();
				if ("Challenge".equals(currentName)) {
					parseLengthRange(reader, model.getHeader());
				}
				else if ("DataFields".equals(currentName)) {
					// Each child of DataFields, whatever its name, becomes a LengthRange stored by
					// position with setElementAt from 0 up. The blocks vector must already have a
					// slot for every child, or setElementAt throws.
					int n = 0;
					while (true) {
						reader.nextEvent();
						final int event2 = reader.currentEvent();
						if (event2 == XmlPullParser.START_TAG) {
							final LengthRange model2 = new LengthRange();
							parseLengthRange(reader, model2);
							model.getBlocks().setElementAt(model2, n);
							++n;
						}
						if (event2 == XmlPullParser.END_TAG && "DataFields".equals(reader.currentName())) {
							break;
						}
					}
				}
				else if ("ActivationResponse".equals(currentName)) {
					final ResponseFields responseFields = model.getResponseFields();
					for (int i = 0; i < reader.getAttributeCount(); ++i) {
						final String attributeName = reader.getAttributeName(i);
						final String attributeValue = reader.getAttributeValue(i);
						if ("serverTime".equals(attributeName)) {
							// ActivationResponse attributes are stored as plain strings, one
							// setter each; none are parsed or checked here.
							responseFields.setName(attributeValue);
						}
						else if ("xfad".equals(attributeName)) {
							responseFields.setTypeField(attributeValue);
						}
						else if ("retCode".equals(attributeName)) {
							responseFields.setCodeField(attributeValue);
						}
						else if ("message".equals(attributeName)) {
							responseFields.setMessageField(attributeValue);
						}
					}
				}
				else if ("SynchronizeTimeResponse".equals(currentName)) {
					final ServerTimeField serverTime = model.getServerTime();
					for (int j = 0; j < reader.getAttributeCount(); ++j) {
						final String attributeName2 = reader.getAttributeName(j);
						final String attributeValue2 = reader.getAttributeValue(j);
						if ("serverTime".equals(attributeName2)) {
							serverTime.setName(attributeValue2);
						}
					}
				}
				else if ("URLEncryption".equals(currentName)) {
					for (int k = 0; k < reader.getAttributeCount(); ++k) {
						final String attributeName3 = reader.getAttributeName(k);
						final String attributeValue3 = reader.getAttributeValue(k);
						if ("enabled".equals(attributeName3)) {
							model.setUrlEncryptionEnabled("true".equals(attributeValue3));
						}
						else if ("key".equals(attributeName3)) {
							// The key text is stored exactly as given; nothing here decodes it.
							model.setUrlEncryptionKey(attributeValue3);
						}
					}
				}
				else if ("AdvancedActivationV1".equals(currentName)) {
					for (int l = 0; l < reader.getAttributeCount(); ++l) {
						final String attributeName4 = reader.getAttributeName(l);
						final String attributeValue4 = reader.getAttributeValue(l);
						if ("enabled".equals(attributeName4)) {
							model.setAdvancedActivationV1("true".equals(attributeValue4));
						}
					}
				}
				else if ("ChecksumV1".equals(currentName)) {
					for (int n2 = 0; n2 < reader.getAttributeCount(); ++n2) {
						final String attributeName5 = reader.getAttributeName(n2);
						final String attributeValue5 = reader.getAttributeValue(n2);
						if ("enabled".equals(attributeName5)) {
							model.setChecksumV1("true".equals(attributeValue5));
						}
					}
				}
			}
			if (event == XmlPullParser.END_TAG && "BackwardCompatibility".equals(reader.currentName())) {
				break;
			}
		}
	}

	private static void parseLengthRange(final XmlReader reader, final LengthRange model) {
		for (int i = 0; i < reader.getAttributeCount(); ++i) {
			final String attributeName = reader.getAttributeName(i);
			final String attributeValue = reader.getAttributeValue(i);
			if ("minLength".equals(attributeName)) {
				// Both lengths must be decimal integers; an absent attribute leaves the model's
				// current value.
				model.setMinLength(Integer.parseInt(attributeValue));
			}
			else if ("maxLength".equals(attributeName)) {
				model.setMaxLength(Integer.parseInt(attributeValue));
			}
		}
	}

	// copies every declared text layout onto the styles registered under the same class name
	private static void applyStyles() {
		// Iterates the declared layouts, not the references. A referenced class with no layout
		// keeps its TextStyle unchanged, and a layout no element references is dropped. Example:
		// one layout under "title" and three elements naming "title" give three assign calls with
		// that layout.
		final Enumeration keys = textStyles.keys();
		while (keys.hasMoreElements()) {
			final String s = (String)keys.nextElement();
			final TextStyle value = (TextStyle)textStyles.get(s);
			final Object value2 = styleGroups.get(s);
			if (value2 != null) {
				final Vector vector = (Vector)value2;
				for (int i = 0; i < vector.size(); ++i) {
					((TextStyle)vector.elementAt(i)).assign(value);
				}
			}
		}
	}

	private static void parseDialog(final XmlReader reader, final DialogScreen model)
	   throws IOException {
		// Reads attributes from the current element without advancing; parse moves onto it first.
		for (int i = 0; i < reader.getAttributeCount(); ++i) {
			final String attributeName = reader.getAttributeName(i);
			final String attributeValue = reader.getAttributeValue(i);
			if ("enabled".equals(attributeName)) {
				model.setEnabled("true".equals(attributeValue));
			}
		}
		parseOptionalScreen(reader, model);
	}

	private static void parseOptionalScreen(final XmlReader reader, final Screen screen)
	   throws IOException {
		// isNextNameDifferent consumes one event, so when it returns true the reader sits on the
		// following element and parseScreen treats that element as the View. A self-closing
		// element, or one closed right away, keeps the screen's defaults.
		if (!reader.isEmptyElement() && isNextNameDifferent(reader)) {
			parseScreen(reader, screen);
		}
	}

	private static void parseScreen(final XmlReader reader, final Screen screen)
	   throws IOException {
		// The reader must be on the View start tag; title, background and backgroundLandscape are
		// stored as strings.
		for (int i = 0; i < reader.getAttributeCount(); ++i) {
			final String attributeName = reader.getAttributeName(i);
			final String attributeValue = reader.getAttributeValue(i);
			if ("title".equals(attributeName)) {
				screen.setName(attributeValue);
			}
			else if ("background".equals(attributeName)) {
				screen.setBackground(attributeValue);
			}
			else if ("backgroundLandscape".equals(attributeName)) {
				screen.setBackgroundLandscape(attributeValue);
			}
		}
		if (!reader.isEmptyElement()) {
			while (true) {
				reader.nextEvent();
				final int event = reader.currentEvent();
				if (event == XmlPullParser.START_TAG) {
					final String currentName = reader.currentName();
					if ("MenuItem".equals(currentName)) {
						// MenuItem is read even when self-closing, while the section containers
						// below are entered only when they have content.
						parseItem(reader, screen, 5);
					}
					else if (!reader.isEmptyElement()) {
						if ("Buttons".equals(currentName)) {
							// The code picks the add method in parseItem: 0 buttons, 1 dynamics, 2
							// errors, 3 fields, 4 labels; 5 is used for the menu item.
							parseSection(reader, screen, 0);
						}
						else if ("Dynamics".equals(currentName)) {
							parseSection(reader, screen, 1);
						}
						else if ("Errors".equals(currentName)) {
							parseSection(reader, screen, 2);
						}
						else if ("Fields".equals(currentName)) {
							parseSection(reader, screen, 3);
						}
						else if ("Labels".equals(currentName)) {
							parseSection(reader, screen, 4);
						}
						else if ("Texts".equals(currentName)) {
							final ComponentList components = screen.getComponents();
							while (true) {
								reader.nextEvent();
								final int event2 = reader.currentEvent();
								if (event2 == XmlPullParser.START_TAG) {
									// Each child of Texts, whatever its name, becomes an Instance
									// built with an empty string, filled from its attributes and
									// added to the component list in order.
									final Instance model = new Instance("");
									parseText(reader, model);
									components.add(model);
								}
								if (event2 == XmlPullParser.END_TAG && "Texts".equals(reader.currentName())) {
									break;
								}
							}
						}
					}
				}
				if (event == XmlPullParser.END_TAG && "View".equals(reader.currentName())) {
					break;
				}
			}
		}
	}

	private static void parseSection(final XmlReader reader, final Screen screen, final int n)
	   throws IOException {
		// Maps the code back to the container's tag name, so the loop knows which closing tag ends
		// it.
		String s = null;
		switch (n) {
			case 5: {
				break;
			}
			case 0: {
				s = "Buttons";
				break;
			}
			case 1: {
				s = "Dynamics";
				break;
			}
			case 2: {
				s = "Errors";
				break;
			}
			case 3: {
				s = "Fields";
				break;
			}
			case 4: {
				s = "Labels";
				break;
			}
		}
		int event;
		do {
			reader.nextEvent();
			event = reader.currentEvent();
			if (event == XmlPullParser.START_TAG) {
				// Every start tag inside the container counts as an item, whatever its name, and
				// is added with the same code.
				parseItem(reader, screen, n);
			}
		} while (event != XmlPullParser.END_TAG || !s.equals(reader.currentName()));
	}

	private static void parseTextSeparator(final XmlReader reader, final TextSeparator holder)
	   throws IOException {
		// Steps from the TextSeparator tag onto its first child, whose value and class attributes
		// become the separator's text; the separator's own attributes are not read.
		readFirstChildName(reader);
		parseText(reader, holder.getItem());
	}

	private static void parseText(final XmlReader reader, final Instance instance) {
		for (int i = 0; i < reader.getAttributeCount(); ++i) {
			final String attributeName = reader.getAttributeName(i);
			final String attributeValue = reader.getAttributeValue(i);
			if ("value".equals(attributeName)) {
				// The value passes through ActivationHelper.replaceFirstN with the two-character
				// sequence backslash-n and a newline character before it is stored.
				instance.setText(ActivationHelper.replaceFirstN(attributeValue, "\\n", "\n"));
			}
			else if ("class".equals(attributeName)) {
				// class registers the instance's TextStyle so applyStyles can later copy the
				// matching layout onto it.
				registerStyle(attributeValue, instance.getValues());
			}
		}
	}

	private static void parseItem(final XmlReader reader, final Screen screen, final int n) {
		String s = null;
		String s2 = null;
		String s3 = null;
		String s4 = null;
		String s5 = null;
		String s6 = null;
		// Attributes are first collected and only then handed to the add method chosen by the
		// code, so their order inside the tag does not matter; a missing attribute stays null.
		for (int i = 0; i < reader.getAttributeCount(); ++i) {
			final String attributeName = reader.getAttributeName(i);
			final String attributeValue = reader.getAttributeValue(i);
			if ("id".equals(attributeName)) {
				s5 = attributeValue;
			}
			else if ("value".equals(attributeName)) {
				// value and name both go through ActivationHelper.replaceFirstN; id, comment, icon
				// and class are kept as written.
				s3 = ActivationHelper.replaceFirstN(attributeValue, "\\n", "\n");
			}
			else if ("name".equals(attributeName)) {
				s4 = ActivationHelper.replaceFirstN(attributeValue, "\\n", "\n");
			}
			else if ("comment".equals(attributeName)) {
				s = attributeValue;
			}
			else if (!"icon".equals(attributeName)) {
				if ("class".equals(attributeName)) {
					s6 = attributeValue;
				}
			}
			else {
				s2 = attributeValue;
			}
		}
		switch (n) {
			case 1: {
				screen.addEmptyDynamic(s5);
				break;
			}
			case 3: {
				screen.addField(s5, s4, s);
				break;
			}
			case 4: {
				screen.addLabel(s5, s3);
				break;
			}
			case 2: {
				screen.addError(s5, s3);
				break;
			}
			case 0: {
				screen.addButton(s5, s3);
				break;
			}
			case 5: {
				// A menu item without a value keeps its current text, but its name is always set,
				// to null when there is no icon attribute.
				if (s3 != null) {
					screen.getModel().setText(s3);
				}
				screen.getModel().setName(s2);
				break;
			}
		}
		// Registration follows the add call, so getDynamic, getField and getLabel, called with the
		// same id, can reach the item. Buttons and errors have no branch here, so a class on them
		// is not registered.
		if (s6 != null) {
			switch (n) {
				case 1: {
					registerStyle(s6, screen.getDynamic(s5).getValues());
					break;
				}
				case 3: {
					registerStyle(s6, screen.getField(s5).getValues());
					break;
				}
				case 4: {
					registerStyle(s6, screen.getLabel(s5).getValues());
					break;
				}
				case 5: {
					registerStyle(s6, screen.getModel().getValues());
					break;
				}
			}
		}
	}

	private static void parseNamedValue(final XmlReader reader, final NamedInstance model) {
		String s = null;
		// value becomes the text and icon the name; the class, if any, is registered once all
		// attributes are read.
		for (int i = 0; i < reader.getAttributeCount(); ++i) {
			final String attributeName = reader.getAttributeName(i);
			final String attributeValue = reader.getAttributeValue(i);
			if ("value".equals(attributeName)) {
				model.setText(attributeValue);
			}
			else if ("icon".equals(attributeName)) {
				model.setName(attributeValue);
			}
			else if ("class".equals(attributeName)) {
				s = attributeValue;
			}
		}
		if (s != null) {
			registerStyle(s, model.getValues());
		}
	}

	private static void parseUrl(final XmlReader reader, final HttpRequest httpRequest)
	   throws IOException {
		// method and value are stored as the request's method and address strings.
		for (int i = 0; i < reader.getAttributeCount(); ++i) {
			final String attributeName = reader.getAttributeName(i);
			final String attributeValue = reader.getAttributeValue(i);
			if ("method".equals(attributeName)) {
				httpRequest.setMethod(attributeValue);
			}
			else if ("value".equals(attributeName)) {
				httpRequest.setUrl(attributeValue);
			}
		}
		if (!reader.isEmptyElement()) {
			// child elements become "key=value" pairs joined by '&'
			final StringBuffer sb = new StringBuffer();
			while (true) {
				reader.nextEvent();
				final int event = reader.currentEvent();
				if (event == XmlPullParser.START_TAG) {
					// The separator goes before every pair except the first. Example: children
					// with key="a" value="1" and key="b" value="2" give the body a=1&b=2. Keys and
					// values are appended as written, with no URL encoding.
					if (sb.length() != 0) {
						sb.append('&');
					}
					String s = null;
					String s2 = null;
					for (int i = 0; i < reader.getAttributeCount(); ++i) {
						final String attributeName2 = reader.getAttributeName(i);
						final String attributeValue2 = reader.getAttributeValue(i);
						if (!"key".equals(attributeName2)) {
							if ("value".equals(attributeName2)) {
								s2 = attributeValue2;
							}
						}
						else {
							s = attributeValue2;
						}
					}
					sb.append(s);
					sb.append('=');
					sb.append(s2);
				}
				if (event == XmlPullParser.END_TAG && "URL".equals(reader.currentName())) {
					break;
				}
			}
			// A self-closing URL never reaches this and keeps any earlier body; a URL with no
			// children but a separate closing tag sets an empty body.
			httpRequest.setBody(sb.toString());
		}
	}

	// advances to the next start tag and returns its name, or null when the root element closes
	private static String readFirstChildName(final XmlReader reader)
	   throws IOException {
		// Text, comments and every closing tag except the root's are skipped. The start tag's name
		// is not checked, so callers depend on document order.
		while (true) {
			final int nextEvent = reader.nextEvent();
			if (nextEvent == XmlPullParser.START_TAG) {
				return reader.currentName();
			}
			if (nextEvent == XmlPullParser.END_TAG && "VASCO".equals(reader.currentName())) {
				return null;
			}
		}
	}

	private static boolean isNextNameDifferent(final XmlReader reader) throws IOException {
		// Compares the name before and after a single nextEvent call, and that event stays
		// consumed whatever the result. For a start tag followed directly by its own closing tag
		// both names match, so this returns false.
		final String currentName = reader.currentName();
		reader.nextEvent();
		return !currentName.equals(reader.currentName());
	}

	private static void registerStyle(final String key, final TextStyle textStyle) {
		// Appends to the class's Vector, creating it on first use. The same TextStyle registered
		// twice appears twice and is assigned twice. Example: two labels and a field with class
		// "big" leave a three-element Vector under "big".
		Vector vector = null;
		if (styleGroups.containsKey(key)) {
			vector = (Vector)styleGroups.get(key);
		}
		else {
			vector = new Vector();
			styleGroups.put(key, vector);
		}
		vector.addElement(textStyle);
	}

	public static void parseHexColor(final String s, final RgbColor rgbColor) {
		// Reads the first six characters as red, green and blue hex pairs and ignores anything
		// after them; alpha is not touched. Example: "FF8000" gives 255, 128, 0. A shorter string
		// throws StringIndexOutOfBoundsException and non-hex digits throw NumberFormatException.
		rgbColor.setRed(Integer.parseInt(s.substring(0, 2), 16));
		rgbColor.setGreen(Integer.parseInt(s.substring(2, 4), 16));
		rgbColor.setBlue(Integer.parseInt(s.substring(4, 6), 16));
	}

	private static int parseImageFormat(final String s) {
		// Matching is exact and case-sensitive: "qrCode" gives 0, the second listed name gives 1,
		// and anything else, null included, gives 2.
		return "qrCode".equals(s) ? 0 : ("crontoCode".equals(s) ? 1 : 2);
	}
}
