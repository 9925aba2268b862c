package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * <p>Key/value storage that is kept encrypted in a private file on the
 * internal storage. Values are either strings or byte arrays.</p>
 */

public final class KeyValueStore {

    /**
     * <p>Prefix added to the name of every storage file.</p>
     */
    private static final String fileTag = "VDS_";

    /**
     * <p>Name of the storage, used to build the file name.</p>
     */
    private final String fileName;

    /**
     * <p>Map containing all data loaded from disk, values are either a String or a byte array.</p>
     */
    private Map cache;

    /**
     * <p>Open an existing storage instance or create a new one.</p>
     *
     * @param key       The unique identifier of the storage.
     * @param username  The value the storage key is derived from.
     * @param storetype Ignored; 320 is always used.
     * @param context   The current context.
     * @throws StorageException if an argument is invalid or any internal error occurs.
     */
    public static KeyValueStore open(final String key, final String username, final int storetype, final Context context) {
        // Because 320 replaces storetype, checkCode always passes and the derived key depends only
        // on username.
        return new KeyValueStore(key, username, 320, context);
    }

    @SneakyThrows
    private KeyValueStore(final String key, final String username, final int storetype, final Context context) {
        try {
            // Checks run in this order, which decides the reported code: null context -4306, null
            // key -4301, disallowed characters -4303, then empty or over 100 characters -4302. '-'
            // and '_' are replaced only for the character check; the file name keeps them.
            this.checkContext(context);
            // Throw an exception is key is not given
            if (key == null) {
                throw new StorageException(-4301);
            }

            // Throw an exception if key is not alphanumeric, apart from '-' and '_'
            if (!ActivationHelper.isAlphanumeric(key.replace('-', 'x').replace('_', 'x'))) {
                throw new StorageException(-4303);
            }

            // Throw an exception if key is empty or longer than 100
            if (key.length() == 0 || key.length() > 100) {
                throw new StorageException(-4302);
            }

            // Ensure code is not negative or 0.
            this.checkCode(storetype);

            Map map = null;

            // If file already exists, load it in map.
            if (this.fileExists(key, context)) {

                // The first four characters, written as "0001" by save, are skipped without
                // comparison. Content shorter than four characters throws and ends as -4300, and
                // read errors surface as -4305.
                final String value = KeyValueStore.readFile(key, context);

                // The first four characters hold the format version
                final CipherOutput blockResult = CryptoUtil.decryptWithMode((byte) 3, (byte) 3, KeyValueStore.encryptValue(username, storetype), null, ActivationHelper.hexToBytes(value.substring(4)));

                // throwSdkError always throws, so the cache is never assigned null below.
                switch (blockResult.getCode()) {
                    case 0:
                        // Decodes with the platform default charset, matching getBytes in save.
                        map = KeyValueStore.deserialize(new String(blockResult.getOutput()));
                        break;
                    default:
                        
                        KeyValueStore.throwSdkError(blockResult.getCode());
                }

                this.cache = map;
            } else {
                this.cache = new HashMap();
            }

            // fileName is final, so every path that does not reach this assignment must throw.
            this.fileName = key;
        } catch (StorageException e) {
            // StorageException passes through unchanged; anything else is wrapped as -4300.
            throw e;
        } catch (Exception e) {
            throw new StorageException(-4300, e);
        }
    }

    /**
     * <p>Saves the storage to a file on internal storage.</p>
     *
     * @param username  The value the storage key is derived from.
     * @param storetype Ignored; 320 is always used.
     * @param context   The current context.
     */
    @SneakyThrows
    public final void save(final String username, final int storetype, final Context context) {
        try {
            this.checkContext(context);
            this.checkCode(320);

            // Encrypt the serialized string with the derived key.
            final CipherOutput blockResult = CryptoUtil.encryptWithMode((byte) 3, (byte) 3, KeyValueStore.encryptValue(username, 320),
                    null, this.serialize().getBytes());

            switch (blockResult.getCode()) {
                case 0:
                    // Hex doubles the size: 16 encrypted bytes become 4 + 32 = 36 characters.
                    final String serialized = "0001" + ActivationHelper.toHexString(blockResult.getOutput());

                    // Write encrypted data to a file.
                    FileOutputStream fos = null;
                    try {
                        // MODE_PRIVATE replaces any existing file with this content.
                        fos = context.openFileOutput(KeyValueStore.fileNameFor(this.fileName),
                                Context.MODE_PRIVATE);
                        fos.write(serialized.getBytes());
                    } finally {
                        // flush and fsync run before close, so the bytes reach the disk before
                        // save returns; close runs when they fail too. An exception thrown here
                        // replaces one thrown by write.
                        if (fos != null) {
                            try {
                                fos.flush();
                                fos.getFD().sync();
                            } finally {
                                fos.close();
                            }
                        }
                    }

                    break;
                default:
                    
                    KeyValueStore.throwSdkError(blockResult.getCode());
            }
        } catch (StorageException e) {
            throw e;
        } catch (Exception e) {
            throw new StorageException(-4300, e);
        }
    }

    /**
     * <p>Store a value in the storage with the given key and the specified string.</p>
     *
     * @param key   key to store the value.
     * @param value string value to be stored.
     * @throws StorageException if {@code value} is {@code null} or do not follow the specs.
     */
    @SneakyThrows
    public final void putString(final String key, final String value) {
        try {
            this.checkKey(key);

            if (value == null) {
                throw new StorageException(-4312);
            }

            // Check value for illegal characters.
            if (value.contains("\u00a8") || value.contains("\u00a7")) {
                // These characters separate entries and fields in serialize(), so a value
                // containing them would split wrongly on load.
                throw new StorageException(-4314);
            }

            // Changes stay in memory until save() is called.
            this.cache.put(key, value);
        } catch (StorageException e) {
            throw e;
        } catch (Exception e) {
            throw new StorageException(-4300, e);
        }
    }

    /**
     * <p>Store a value in the storage with the given key and the specified byte array.</p>
     *
     * @param key   key to store the value.
     * @param value byte array to be stored.
     * @throws StorageException if {@code value} is {@code null} or do not follow the specs.
     */
    @SneakyThrows
    public final void putBytes(final String key, final byte[] value) {
        try {
            this.checkKey(key);
            if (value == null) {
                throw new StorageException(-4312);
            }
            // The array itself is stored, so later changes by the caller reach the stored value.
            this.cache.put(key, value);
        } catch (StorageException e) {
            throw e;
        } catch (Exception e) {
            throw new StorageException(-4300, e);
        }
    }

    public final Map getAll() throws StorageException {
        try {
            // Shallow copy: byte array values are shared with the cache.
            return new HashMap(this.cache);
        } catch (Exception e) {
            throw new StorageException(-4300, e);
        }
    }

    @SneakyThrows
    private static void checkContext(final Context context) throws StorageException {
        if (context == null) {
            throw new StorageException(-4306);
        }
    }

    /**
     * <p>Rejects a code that is not positive.</p>
     */
    @SneakyThrows
    private static void checkCode(final int code) {
        if (code <= 0) {
            throw new StorageException(-4307);
        }
    }

    /**
     * Unlike the storage name, entry keys may not contain '-' or '_'. Codes are -4308 for null,
     * -4309 for length and -4310 for characters.
     */
    private static void checkKey(final String key) throws StorageException {

        if (key == null) {
            throw new StorageException(-4308);
        }

        // Check key size
        if (key.length() > 100 || key.length() == 0) {
            throw new StorageException(-4309);
        }

        // Check for alphanumeric key
        if (!ActivationHelper.isAlphanumeric(key)) {
            throw new StorageException(-4310);
        }
    }

    private static boolean fileExists(final String fileName, final Context context) {
        boolean exists = false;
        // Matches only the prefixed name against the app's private file list.
        final String[] files = context.fileList();
        for (final String file : files) {
            if (file.equals(KeyValueStore.fileNameFor(fileName))) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * <p>Generates the derived key used for encrypting the stored key/value
     * pairs.</p>
     *
     * @param username value the key is derived from
     * @param code numeric parameter of the derivation
     * @return derived key
     */
    private static byte[] encryptValue(final String username, final int code) {
        byte[] encryptedUsername;
        // A null username is treated as empty bytes, so null and "" derive the same key; getBytes
        // uses the platform default charset.
        final CipherOutput blockResult = CryptoUtil.pbkdf2((byte) 3, username == null ? new byte[0] : username.getBytes(), ActivationHelper.hexToBytes("F6B4198C5CCFFCF3A0F37E0884DEC77CB3443FFFA308DD46A6F6AF78FA77A6C58F99DA40819094EC90BCE8AA7150CF1A588F55A693CC86EE264FE9460A726709"), code, 32);

        switch (blockResult.getCode()) {
            case 0:
                encryptedUsername = blockResult.getOutput();
                break;
            default:
                // The null assignment only satisfies definite assignment, since throwSdkError
                // always throws.
                encryptedUsername = null;
                KeyValueStore.throwSdkError(blockResult.getCode());
        }

        return encryptedUsername;
    }

    /**
     * <p>Deserializes a plaintext string into its map representation.</p>
     *
     * @param serialized the serialized plaintext correspondent to the storage.
     * @return map storage deserialized representation.
     * @throws StorageException if an error occurs during the process.
     */
    @SneakyThrows
    private static Map deserialize(final String serialized) {
        try {
            Map map;
            map = new HashMap();

            String[] items;
            // Entries are split on U+00A8 and fields on U+00A7 as key, value and type. Type 0 is a
            // string; any other number marks a hex byte array. Example: key a, value 0A0B, type 1
            // gives a -> {0x0A, 0x0B}.
            final String[] tuples = serialized.split("\u00a8");

            // Check if there are any serialized elements.
            if (tuples.length != 1 || tuples[0].length() != 0) {
                // An empty string splits into one empty element and yields an empty map.
                for (final String tuple : tuples) {
                    items = tuple.split("\u00a7");

                    // A tuple with only key and value fails on items[2]; like every parsing error
                    // it ends as -4305.
                    if (items.length >= 2) {
                        final String key = items[0];
                        Object value = items[1];

                        // A non-zero type marks a hex encoded byte array
                        if (Byte.parseByte(items[2]) != (byte) 0) {
                            value = ActivationHelper.hexToBytes((String) value);
                        }

                        map.put(key, value);
                    } else {
                        throw new StorageException(-4305);
                    }
                }
            }
            return map;
        } catch (Exception e) {
            // Wraps every failure, including a StorageException thrown inside, without its cause.
            throw new StorageException(-4305);
        }
    }

    /**
     * <p>Reads and returns file to string format.</p>
     *
     * @param fileName filename of the storage to read.
     * @param context  the current {@link Context}.
     * @return returns file content.
     * @throws StorageException if an error occurs while reading the file.
     */
    @SneakyThrows
    private static String readFile(final String fileName, final Context context) {
        FileInputStream fis = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];

        try {
            fis = context.openFileInput(KeyValueStore.fileNameFor(fileName));
            int numRead;
            while ((numRead = fis.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, numRead);
            }
        } catch (Exception e) {
            // Open and read failures both become -4305.
            throw new StorageException(-4305, e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    throw e;
                }
            }
        }

        return new String(byteArrayOutputStream.toByteArray());
    }

    /**
     * Method used for handling the error codes that might be returned internally while using
     * the ActivationHelper class.
     *
     * @param code The error code returned
     */
    @SneakyThrows
    private static void throwSdkError(final int code) {
        // The internal code survives only in the cause's message.
        throw new StorageException(-4300, new Throwable("Internal SDK error: " + code));
    }

    /**
     * <p>Generates a filename based on the storage name and the {@code fileTag} prefix.</p>
     *
     * @param fileName the name of the storage.
     * @return file name of the storage on disk.
     */
    private static String fileNameFor(final String fileName) {
        return KeyValueStore.fileTag + fileName;
    }

    /**
     * <p>Serializes the map inside this storage.</p>
     *
     * @return a plaintext string representation of the map.
     */
    private String serialize() {

        // Entries are written in the map's iteration order; deserialize does not depend on it.
        boolean first = true;
        final StringBuilder serialized = new StringBuilder();

        for (final Iterator it = this.cache.entrySet().iterator(); it.hasNext(); ) {
            String current;
            byte itemTypeIndex;
            final Map.Entry item = (Map.Entry) it.next();
            final Object value = item.getValue();
            final String key = (String) item.getKey();

            // Only String and byte[] values are ever inserted, so the cast cannot fail.
            if ((value instanceof String)) {
                current = (String) value;
                itemTypeIndex = (byte) 0;
            } else {
                current = ActivationHelper.toHexString((byte[]) value);
                itemTypeIndex = (byte) 1;
            }

            if (!first) {
                serialized.append("\u00a8");
            } else {
                first = false;
            }

            serialized.append(key)
                    .append("\u00a7")
                    .append(current)
                    .append("\u00a7")
                    .append(itemTypeIndex);
        }
        return serialized.toString();
    }

}
