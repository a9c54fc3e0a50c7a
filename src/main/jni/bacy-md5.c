#include <jni.h>
#include <stdio.h>
#include <openssl/evp.h>

/* The MD5 of the file at filepath as lowercase hex ASCII bytes; empty when it can't be read. */
JNIEXPORT jbyteArray JNICALL
Java_bacy_fileencrypt_android_BacyActivity_MainbacyMD5(JNIEnv *env, jclass cls, jstring filepath)
{
	static const char digits[] = "0123456789abcdef";
	const char *path = (*env)->GetStringUTFChars(env, filepath, NULL);
	FILE *f = fopen(path, "rb");
	unsigned char buf[8192], digest[EVP_MAX_MD_SIZE];
	char hex[2 * EVP_MAX_MD_SIZE];
	unsigned int n = 0, i;
	size_t r;
	jbyteArray result;

	(*env)->ReleaseStringUTFChars(env, filepath, path);
	if (f != NULL) {
		EVP_MD_CTX *ctx = EVP_MD_CTX_new();
		EVP_DigestInit_ex(ctx, EVP_md5(), NULL);
		while ((r = fread(buf, 1, sizeof buf, f)) > 0)
			EVP_DigestUpdate(ctx, buf, r);
		EVP_DigestFinal_ex(ctx, digest, &n);
		EVP_MD_CTX_free(ctx);
		fclose(f);
	}
	for (i = 0; i < n; i++) {
		hex[2 * i] = digits[digest[i] >> 4];
		hex[2 * i + 1] = digits[digest[i] & 15];
	}
	result = (*env)->NewByteArray(env, 2 * n);
	(*env)->SetByteArrayRegion(env, result, 0, 2 * n, (const jbyte *) hex);
	return result;
}
