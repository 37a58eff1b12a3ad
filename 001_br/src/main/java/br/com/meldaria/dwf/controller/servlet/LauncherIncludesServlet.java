/*
 * Reads an XML document from the POST body whose root may hold param, head and body children, and
 * answers with an HTML document built from them. The param texts go to TagParamsProcessor, which
 * builds an element for the response head. The contents of the request head and body are
 * serialized and handed to LauncherApplicationUtil.addIncludeFile, which fills the response head
 * and body. A JapeSession and a JDBC session are opened for the request and closed in finally on
 * both the success and the error path. Any failure redirects to an error page that carries the
 * last non-empty exception message.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.ExceptionNavigator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class LauncherIncludesServlet extends SnkDefaultServlet
{

  private static final long serialVersionUID = 1L;

  @Override
  protected void doPost( final HttpServletRequest request , final HttpServletResponse response )
    throws ServletException, IOException
  {
    AuthenticationInfo authInfo = null;
    JapeSession.SessionHandle hnd = null;
    // Fetched before the try so that the finally block can always close it.
    final JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade( ).getJdbcWrapper( );
    InputStream is = null;

    try
    {
      
      hnd = JapeSession.open( );
      jdbc.openSession( );

      final MGEFrontFacade frontFacade = Facade.getMgeFrontFacade( );
      authInfo = frontFacade.getAuthenticationInfo( );
      // Done inside the try, so a failure here also ends in the redirect and still closes both
      // sessions.
      authInfo.makeCurrent( );

      final XMLOutputter outter = new XMLOutputter( );
      final Format format = Format.getPrettyFormat( );
      // Expanded empty elements are written as <x></x> instead of <x/>, which matters in HTML,
      // where a tag such as <script/> is not treated as closed.
      format.setExpandEmptyElements( true );
      format.setEncoding( "UTF-8" );
      // The reply is HTML, so no <?xml ...?> declaration is written.
      format.setOmitDeclaration( true );
      outter.setFormat( format );
      final SAXBuilder saxBuilder = new SAXBuilder( );
      // O XML vem da requisição: não resolve entidades nem DTDs externos
      saxBuilder.setFeature( "http://xml.org/sax/features/external-general-entities" , false );
      saxBuilder.setFeature( "http://xml.org/sax/features/external-parameter-entities" , false );
      saxBuilder.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd" , false );
      final Element htmlReq = saxBuilder.build( request.getReader( ) ).getRootElement( );
      final Element htmlRes = new Element( "html" );
      final Element headRes = new Element( "head" );
      final Element bodyRes = new Element( "body" );

      htmlRes.addContent( headRes );
      htmlRes.addContent( bodyRes );

      // The TreeSet drops duplicate params and sorts them; for example, "b", "a", "b" becomes "a",
      // "b" before it reaches TagParamsProcessor.
      final Collection<String> params = new TreeSet<String>( );

      if ( htmlReq.getChildren( "param" ) != null )
      {
        for ( final Object param : htmlReq.getChildren( "param" ) )
        {
          params.add( ( ( Element ) param ).getTextTrim( ) );
        }
      }

      final Element mgeParamsElement = processMGEParams( params );
      // A null result means no element is added to the head.
      if ( mgeParamsElement != null )
      {
        headRes.addContent( mgeParamsElement );
      }

      final boolean isHTML5 = true;
      final boolean isXHTML5 = true;

      // These "ignored" wrappers gather the copied children so that each group can be serialized
      // as one string; the wrapper tag itself is part of that text.
      Element include = new Element( "ignored" );
      Element body = new Element( "ignored" );

      if ( htmlReq.getChild( "head" ) != null )
      {
        // cloneContent copies every child node, text included, so the request tree is left
        // unchanged.
        final Collection<Element> includes = htmlReq.getChild( "head" ).cloneContent( );
        if ( includes != null )
        {
          include.addContent( includes );
        }
      }

      if ( htmlReq.getChild( "body" ) != null )
      {
        final Collection<Element> bodies = htmlReq.getChild( "body" ).cloneContent( );
        if ( bodies != null )
        {
          body.addContent( bodies );
        }
      }

      // The bytes are UTF-8, matching the encoding set on the output format.
      final InputStream inputInclude = new ByteArrayInputStream( outter.outputString( include ).getBytes( "utf-8" ) );
      final InputStream inputBody = new ByteArrayInputStream( outter.outputString( body ).getBytes( "utf-8" ) );
      LauncherApplicationUtil.addIncludeFile( request , headRes , isHTML5 , isXHTML5 , inputInclude , "ApplicationName.include" );
      LauncherApplicationUtil.addIncludeFile( request , bodyRes , isHTML5 , isXHTML5 , inputBody , "ApplicationName.body" );

      // The charset is set before getWriter is first called, so the writer encodes in UTF-8.
      response.setContentType( "text/html; charset=UTF-8" );
      response.getWriter( ).append( outter.outputString( htmlRes ) );
      response.getWriter( ).flush( );

    }
    catch ( final Throwable e )
    {
      e.printStackTrace( );
      String erro = ExceptionNavigator.getLastNotEmptyMessage( e );
      if ( erro == null )
      {
        erro = "Erro interno.";
      }

      response.sendRedirect( "/mge/errorSAS.jsp?e=" + erro );
      // Returning from the catch still runs the finally block, so both sessions get closed after
      // the redirect.
      return;
    }
    finally
    {
      if ( is != null )
      {
        try
        {
          is.close( );
        }
        catch ( final IOException e )
        {
          e.printStackTrace( );
        }
      }

      // Sessions are closed in the reverse order from which they were opened.
      JdbcWrapper.closeSession( jdbc );
      JapeSession.close( hnd );
    }

  }

  private Element processMGEParams( final Collection<String> requestParams )
  {
    return TagParamsProcessor.buildTag( requestParams );
  }

}
