/*
 * Parses and re-encodes an ASN.1 SEQUENCE of Diffie-Hellman domain parameters: required integers
 * p, g and q, an optional integer j and optional DHValidationParms. getInstance is the public
 * entry point. The private constructor reads the elements in order, and toASN1Primitive writes
 * them back in the same order, leaving out absent optional parts.
 */
package unnamed;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x9.DHValidationParms;

import java.util.Enumeration;

public final class DhDomainParameters extends ASN1Object
{
	private ASN1Integer p;
	private ASN1Integer g;
	private ASN1Integer q;
	private ASN1Integer j;
	private DHValidationParms validationParams;

	/**
	 * Returns null for null, returns an existing instance as is, parses a sequence, and throws for
	 * any other type.
	 */
	public static DhDomainParameters getInstance(Object ecPubKeyInfo)
	{
		if(ecPubKeyInfo != null)
		{
			if(ecPubKeyInfo instanceof DhDomainParameters)
			{
				return (DhDomainParameters)ecPubKeyInfo;
			}

			if(ecPubKeyInfo instanceof ASN1Sequence)
			{
				return new DhDomainParameters((ASN1Sequence)ecPubKeyInfo);
			}

			throw new IllegalArgumentException((new StringBuffer()).append("Invalid DHDomainParameters: ").append(ecPubKeyInfo.getClass().getName()).toString());
		}
		else
		{
			return null;
		}
	}

	private DhDomainParameters(ASN1Sequence seq)
	{
		// Sizes outside 3 to 5 are rejected before any element is read.
		if(seq.size() < 3 || seq.size() > 5)
		{
			throw new IllegalArgumentException((new StringBuffer()).append("Bad sequence size: ").append(seq.size()).toString());
		}

		Enumeration e = seq.getObjects();

		p = ASN1Integer.getInstance(e.nextElement());
		g = ASN1Integer.getInstance(e.nextElement());
		q = ASN1Integer.getInstance(e.nextElement());

		// The fourth element becomes j only when it is an integer; otherwise it is taken as the
		// validation parameters, and a fifth element is then left unread.
		ASN1Encodable next = readOptional(e);
		if(next != null && (next instanceof ASN1Integer))
		{
			j = ASN1Integer.getInstance(next);
			next = readOptional(e);
		}

		if(next != null)
		{
			validationParams = DHValidationParms.getInstance(next.toASN1Primitive());
		}
	}

	private static ASN1Encodable readOptional(Enumeration e)
	{
		// Returns null at the end of the sequence, which marks an absent optional field.
		return e.hasMoreElements() ? (ASN1Encodable)e.nextElement() : null;
	}

	public final ASN1Integer getP()
	{
		return p;
	}

	public final ASN1Integer getG()
	{
		return g;
	}

	public final ASN1Integer getQ()
	{
		return q;
	}

	public final ASN1Integer getJ()
	{
		return j;
	}

	public final DHValidationParms getValidationParams()
	{
		return validationParams;
	}

	@Override
	public final ASN1Primitive toASN1Primitive()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(p);
		v.add(g);
		v.add(q);
		if(j != null)
		{
			v.add(j);
		}
		if(validationParams != null)
		{
			v.add(validationParams);
		}
		return new DERSequence(v);
	}
}
