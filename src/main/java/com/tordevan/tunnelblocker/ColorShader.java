package com.tordevan.tunnelblocker;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * Draws geometry in one flat color. It binds no texture and sets no blending.
 */
public class ColorShader implements Shader
{
	ShaderProgram shader;
	
	Camera camera;
	RenderContext renderContext;
	public Color color = new Color();
	
	public ColorShader(ShaderProgram shader)
	{
		this.shader = shader;
	}

	@Override
	public void a() {}

	@Override
	public void begin(Camera camera, RenderContext renderContext)
	{
		this.camera = camera;
		this.renderContext = renderContext;
		shader.e();
		shader.setUniformMatrix("u_projTrans", camera.f_3);
		// The color is read only in begin, so edits apply to the next pass.
		shader.setUniformf("u_color", color);
		renderContext.a(GL20.GL_LEQUAL);
		renderContext.b(GL20.GL_BACK);
	}

	@Override
	public void b(Renderable renderable)
	{
		
		// The world transform is set per renderable, just before it is drawn.
		shader.setUniformMatrix("u_worldTrans", renderable.a);

		renderable.b.b = 3;
		renderable.b.a(shader);
	}

	@Override
	public void b() {
		shader.f();
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean a(Renderable renderable)
	{
		// Accepts any renderable.
		return true;
	}

	
}
