package unnamed;

import java.util.Enumeration;

public final class DhDomainParameters extends ResponseBase
{
	private IntegerValue p;
	private IntegerValue g;
	private IntegerValue q;
	private IntegerValue j;
	private OctetValue validationParams;

	/**
	 * Returns null for null input and the same object if it is already this type; it parses a
	 * Sequence, and any other type throws.
	 */
	public static DhDomainParameters getInstance(Object ecPubKeyInfo)
	{
		if(ecPubKeyInfo != null)
		{
			if(ecPubKeyInfo instanceof DhDomainParameters)
			{
				return (DhDomainParameters)ecPubKeyInfo;
			}

			if(ecPubKeyInfo instanceof Sequence)
			{
				return new DhDomainParameters((Sequence)ecPubKeyInfo);
			}

			throw new IllegalArgumentException((new StringBuffer()).append("Invalid DHDomainParameters: ").append(ecPubKeyInfo.getClass().getName()).toString());
		}
		else
		{
			return null;
		}
	}

	private DhDomainParameters(Sequence seq)
	{
		// Only three to five elements are accepted: p, g, q, then an optional j and optional
		// validation parameters.
		if(seq.size() < 3 || seq.size() > 5)
		{
			throw new IllegalArgumentException((new StringBuffer()).append("Bad sequence size: ").append(seq.size()).toString());
		}

		Enumeration e = seq.elements();

		p = IntegerValue.getInstance(e.nextElement());
		g = IntegerValue.getInstance(e.nextElement());
		q = IntegerValue.getInstance(e.nextElement());

		Element next = readOptional(e);
		// A fourth element is taken as j only when it is an integer; otherwise it is read as the
		// validation parameters.
		if(next != null && (next instanceof IntegerValue))
		{
			j = IntegerValue.getInstance(next);
			next = readOptional(e);
		}

		if(next != null)
		{
			validationParams = OctetValue.getInstance(next.toPrimitive());
		}
	}

	private static Element readOptional(Enumeration e)
	{
		return e.hasMoreElements() ? (Element)e.nextElement() : null;
	}

	public final IntegerValue getP()
	{
		return p;
	}

	public final IntegerValue getG()
	{
		return g;
	}

	public final IntegerValue getQ()
	{
		return q;
	}

	public final IntegerValue getJ()
	{
		return j;
	}

	public final OctetValue getValidationParams()
	{
		return validationParams;
	}

	/**
	 * Writes the elements in the parsing order and leaves out the absent optional ones, so parsing
	 * the output gives the same fields back.
	 */
	@Override
	public final ResultValue toASN1Primitive()
	{
		ElementList v = new ElementList();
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
		return new ValueSequence(v);
	}
}
